/*
 * Stand-in for the LiteRT-LM runtime class of the same name (litertlm-android 0.19.0), for the
 * host: the served AAR's native library is Android-only. Binary-compatible with the members
 * LiteRtLmBridge was compiled against (Kotlin default-argument forms included), and no more.
 */
package com.google.ai.edge.litertlm;

import java.util.Collections;
import java.util.List;

public final class Contents {
    public static final Companion Companion = new Companion();
    private final List<Content> contents;

    private Contents(List<Content> contents) { this.contents = contents; }

    public List<Content> getContents() { return contents; }

    public static final class Companion {
        public Contents of(String text) { return new Contents(Collections.singletonList(new Content.Text(text))); }
    }
}
