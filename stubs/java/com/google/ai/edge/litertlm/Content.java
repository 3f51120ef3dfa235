/*
 * Stand-in for the LiteRT-LM runtime class of the same name (litertlm-android 0.19.0), for the
 * host: the served AAR's native library is Android-only. Binary-compatible with the members
 * LiteRtLmBridge was compiled against (Kotlin default-argument forms included), and no more.
 */
package com.google.ai.edge.litertlm;

public abstract class Content {
    public static final class Text extends Content {
        private final String text;

        public Text(String text) { this.text = text; }

        public String getText() { return text; }
    }
}
