/*
 * Stand-in for the LiteRT-LM runtime class of the same name (litertlm-android 0.19.0), for the
 * host: the served AAR's native library is Android-only. Binary-compatible with the members
 * LiteRtLmBridge was compiled against (Kotlin default-argument forms included), and no more.
 */
package com.google.ai.edge.litertlm;

import com.galverex.stubs.engines.StubReply;
import java.util.Map;

public final class Conversation implements AutoCloseable {
    private final ConversationConfig config;
    private boolean closed;

    Conversation(ConversationConfig config) { this.config = config; }

    /** The reply to one user turn: the turn's text tidied. */
    public static Message sendMessage$default(Conversation conversation, Contents contents, Map extraContext,
            RepetitionPenaltyConfig repetitionPenalty, NoRepeatNgramConfig noRepeatNgram, SuppressTokensConfig suppressTokens,
            Integer maxOutputTokens, ThinkingConfig thinking, ResponseFormat responseFormat, int mask, Object unused) {
        if (conversation.closed) throw new IllegalStateException("Conversation is closed");
        StringBuilder text = new StringBuilder();
        for (Content c : contents.getContents()) if (c instanceof Content.Text) text.append(((Content.Text) c).getText());
        return new Message(Contents.Companion.of(StubReply.tidy(text.toString())));
    }

    @Override
    public void close() { closed = true; }
}
