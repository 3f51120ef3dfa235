/*
 * Stand-in for the LiteRT-LM runtime class of the same name (litertlm-android 0.19.0), for the
 * host: the served AAR's native library is Android-only. Binary-compatible with the members
 * LiteRtLmBridge was compiled against (Kotlin default-argument forms included), and no more.
 */
package com.google.ai.edge.litertlm;

import java.util.List;
import java.util.Map;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ConversationConfig {
    final Contents systemInstruction;
    final ThinkingConfig thinkingConfig;

    public ConversationConfig(Contents systemInstruction, List initialMessages, List tools, SamplerConfig samplerConfig,
            boolean automaticToolCalling, List channels, Map extraContext, LoraConfig loraConfig,
            boolean prefillPrefaceOnInit, Integer maxOutputToken, ThinkingConfig thinkingConfig,
            boolean enableResponseFormat, Boolean enableSpeculativeDecoding, String chatTemplate,
            SpeculativeDecodingConfig speculativeDecodingConfig, int mask, DefaultConstructorMarker marker) {
        this.systemInstruction = systemInstruction;
        this.thinkingConfig = thinkingConfig;
    }
}
