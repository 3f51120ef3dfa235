/*
 * Stand-in for the LiteRT-LM runtime class of the same name (litertlm-android 0.19.0), for the
 * host: the served AAR's native library is Android-only. Binary-compatible with the members
 * LiteRtLmBridge was compiled against (Kotlin default-argument forms included), and no more.
 */
package com.google.ai.edge.litertlm;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class EngineConfig {
    final String modelPath;
    final Backend backend;
    final String cacheDir;

    public EngineConfig(String modelPath, Backend backend, Backend visionBackend, Backend audioBackend,
            Integer maxNumTokens, Integer maxNumImages, String cacheDir, ActivationDataType activationDataType,
            SpeculativeDecodingConfig speculativeDecodingConfig, int mask, DefaultConstructorMarker marker) {
        this.modelPath = modelPath;
        this.backend = backend;
        this.cacheDir = cacheDir;
    }
}
