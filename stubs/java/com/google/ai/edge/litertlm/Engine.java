/*
 * Stand-in for the LiteRT-LM runtime class of the same name (litertlm-android 0.19.0), for the
 * host: the served AAR's native library is Android-only. Binary-compatible with the members
 * LiteRtLmBridge was compiled against (Kotlin default-argument forms included), and no more.
 */
package com.google.ai.edge.litertlm;

import com.galverex.stubs.engines.StubReply;

public final class Engine implements AutoCloseable {
    private final EngineConfig config;
    private boolean initialized;

    public Engine(EngineConfig config) { this.config = config; }

    /** Fails as the engine does on a missing model file; the GPU backend is not on the host. */
    public void initialize() {
        StubReply.requireModel(config.modelPath);
        if (config.backend instanceof Backend.GPU) throw new IllegalStateException("GPU backend unavailable");
        initialized = true;
    }

    public Conversation createConversation(ConversationConfig config) {
        if (!initialized) throw new IllegalStateException("Engine is not initialized");
        return new Conversation(config);
    }

    @Override
    public void close() { initialized = false; }
}
