/*
 * Stand-in for MediaPipe's LLM Inference engine (com.google.mediapipe:tasks-genai, not served
 * for the JVM), with just the members LocalLlmManager.MediaPipeRunner calls. It loads nothing
 * but checks the model file as the engine does, and answers from the prompt (StubReply).
 */
package com.google.mediapipe.tasks.genai.llminference;

import android.content.Context;
import com.galverex.stubs.engines.StubReply;

public class LlmInference implements AutoCloseable {
    final String modelPath;
    private boolean closed;

    private LlmInference(String modelPath) { this.modelPath = modelPath; }

    public static LlmInference createFromOptions(Context context, LlmInferenceOptions options) {
        StubReply.requireModel(options.modelPath);
        return new LlmInference(options.modelPath);
    }

    /** A token is a run of letters or digits, or one other non-space character. */
    public int sizeInTokens(String text) {
        return text.split("(?<=\\W)|(?=\\W)|\\s+").length;
    }

    void requireOpen() {
        if (closed) throw new IllegalStateException("LlmInference is closed");
    }

    @Override
    public void close() { closed = true; }

    public static class LlmInferenceOptions {
        final String modelPath;
        final int maxTokens;

        private LlmInferenceOptions(String modelPath, int maxTokens) {
            this.modelPath = modelPath;
            this.maxTokens = maxTokens;
        }

        public static Builder builder() { return new Builder(); }

        public static class Builder {
            private String modelPath;
            private int maxTokens = 512;

            public Builder setModelPath(String path) { modelPath = path; return this; }
            public Builder setMaxTokens(int n) { maxTokens = n; return this; }
            public LlmInferenceOptions build() { return new LlmInferenceOptions(modelPath, maxTokens); }
        }
    }
}
