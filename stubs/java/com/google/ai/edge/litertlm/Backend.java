/*
 * Stand-in for the LiteRT-LM runtime class of the same name (litertlm-android 0.19.0), for the
 * host: the served AAR's native library is Android-only. Binary-compatible with the members
 * LiteRtLmBridge was compiled against (Kotlin default-argument forms included), and no more.
 */
package com.google.ai.edge.litertlm;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class Backend {
    private final String name;

    Backend(String name) { this.name = name; }

    public final String getName() { return name; }

    public static final class CPU extends Backend {
        public CPU(Integer threadCount, Integer numOfThreads, int mask, DefaultConstructorMarker marker) { super("cpu"); }
    }

    public static final class GPU extends Backend {
        public GPU() { super("gpu"); }
    }
}
