/*
 * Stand-in for MediaPipe's LlmInferenceSession (see LlmInference): query chunks are collected
 * and the response, computed from them, completes asynchronously.
 */
package com.google.mediapipe.tasks.genai.llminference;

import com.galverex.stubs.engines.StubReply;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class LlmInferenceSession implements AutoCloseable {
    private final LlmInference engine;
    private final StringBuilder query = new StringBuilder();

    private LlmInferenceSession(LlmInference engine) { this.engine = engine; }

    public static LlmInferenceSession createFromOptions(LlmInference engine, LlmInferenceSessionOptions options) {
        engine.requireOpen();
        return new LlmInferenceSession(engine);
    }

    public void addQueryChunk(String chunk) { query.append(chunk); }

    public Future<String> generateResponseAsync() {
        engine.requireOpen();
        String prompt = query.toString();
        return CompletableFuture.supplyAsync(() -> StubReply.tidy(prompt));
    }

    @Override
    public void close() {}

    public static class LlmInferenceSessionOptions {
        private LlmInferenceSessionOptions() {}

        public static Builder builder() { return new Builder(); }

        public static class Builder {
            /**
             * The sampling settings are dropped in this stub, so replies depend on the prompt
             * alone, unlike MediaPipe, which samples with them.
             */
            public Builder setTopK(int k) { return this; }
            public Builder setTemperature(float t) { return this; }
            public Builder setTopP(float p) { return this; }
            public LlmInferenceSessionOptions build() { return new LlmInferenceSessionOptions(); }
        }
    }
}
