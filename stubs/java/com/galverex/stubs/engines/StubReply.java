/*
 * Part of the stand-ins for the on-device LLM engines (MediaPipe LLM Inference, LiteRT-LM): the
 * reply both compute from the prompt they are given, the transcript tidied (filler words
 * dropped, spaces folded, first letter capitalised, a full stop at the end).
 */
package com.galverex.stubs.engines;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubReply {
    private StubReply() {}

    private static final Pattern TRANSCRIPT = Pattern.compile("<transcript>(.*)</transcript>", Pattern.DOTALL);

    /** Fails as an engine does when its model file is missing. */
    public static void requireModel(String path) {
        if (path == null || !new File(path).isFile()) {
            throw new IllegalStateException("Failed to load model: file not found: " + path);
        }
    }

    /** The cleaned transcript: the part inside transcript tags when the prompt has them. */
    public static String tidy(String prompt) {
        Matcher m = TRANSCRIPT.matcher(prompt);
        String text = m.find() ? m.group(1) : prompt;
        text = text.replaceAll("(?i)\\b(um+|uh+|erm)\\b,?", " ").replaceAll("\\s+", " ").trim();
        if (text.isEmpty()) return text;
        text = Character.toUpperCase(text.charAt(0)) + text.substring(1);
        return text.matches(".*[.!?]$") ? text : text + ".";
    }
}
