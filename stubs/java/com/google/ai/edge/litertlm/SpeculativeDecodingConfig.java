/*
 * Stand-in for the LiteRT-LM class of the same name (litertlm-android 0.19.0): a parameter
 * type in the signatures LiteRtLmBridge was compiled against, which the host never fills.
 */
package com.google.ai.edge.litertlm;

public final class SpeculativeDecodingConfig {
    private SpeculativeDecodingConfig() {}
}
