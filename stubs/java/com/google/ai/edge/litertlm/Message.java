/*
 * Stand-in for the LiteRT-LM runtime class of the same name (litertlm-android 0.19.0), for the
 * host: the served AAR's native library is Android-only. Binary-compatible with the members
 * LiteRtLmBridge was compiled against (Kotlin default-argument forms included), and no more.
 */
package com.google.ai.edge.litertlm;

public final class Message {
    private final Contents contents;

    Message(Contents contents) { this.contents = contents; }

    public Contents getContents() { return contents; }
}
