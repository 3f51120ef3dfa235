package com.galverex.mobile

import android.content.Context
import kotlin.jvm.JvmStatic

/**
 * A short spoken sample, bundled as a WAV asset, used to verify a
 * speech-to-text model actually produces text on-device. Decoded in pure
 * Kotlin without Android or native code.
 *
 * A monolingual Whisper build can only transcribe its own language, so pick
 * the sample matching the model's language before running its self-test.
 */
object SampleSpeech {
    /** Spanish clip: default self-test sample. */
    const val ES_ASSET = "selftest/speech-es.wav"
    /** English clip: for models whose pinned/allowed language is English only. */
    const val EN_ASSET = "selftest/speech-en.wav"

    /**
     * Pick the self-test sample matching a model's pinned language. A manual-mode
     * model whose allowed languages are exactly [en] gets the English clip;
     * everything else gets the Spanish clip.
     */
    @JvmStatic
    fun assetFor(entry: LocalSttModels.Entry): String =
        if (entry.langMode == LocalSttModels.LangMode.MANUAL &&
            entry.languages == listOf("en")
        ) EN_ASSET else ES_ASSET

    /** Load the bundled [path] as 16 kHz mono PCM16, or null if it is missing/unreadable. */
    fun loadAsset(context: Context, path: String = ES_ASSET): ShortArray? = try {
        context.assets.open(path).use { decodeWav16kMono(it.readBytes()) }
    } catch (_: Exception) {
        null
    }

    /**
     * Decode a canonical PCM 16-bit mono WAV into 16 kHz mono 16-bit PCM.
     * Parses the RIFF chunk list (so a LIST/fact/etc. chunk before `data` does
     * not break it), and linearly resamples if the rate is not 16 kHz.
     * Returns null on unsupported/malformed input.
     */
    fun decodeWav16kMono(bytes: ByteArray): ShortArray? {
        try {
            // 44 bytes is the smallest canonical file: the 12-byte RIFF/WAVE header, an 8+16-byte
            // fmt chunk and an 8-byte data chunk header.
            if (bytes.size < 44) return null
            if (readFourCc(bytes, 0) != "RIFF" || readFourCc(bytes, 8) != "WAVE") return null

            var sampleRate = 0
            var channels = 0
            var bits = 0
            var dataOffset = -1
            var dataSize = 0
            var cursor = 12
            while (cursor + 8 <= bytes.size) {
                val id = readFourCc(bytes, cursor)
                val size = readU32(bytes, cursor + 4).toInt()
                // A declared size of 2^31 or more turns negative after toInt(). That, or a chunk
                // running past the end, rejects the whole file.
                if (size < 0 || cursor + 8 + size > bytes.size) return null
                // A repeated fmt or data chunk overwrites the earlier one, so the last one seen
                // wins.
                when (id) {
                    "fmt " -> {
                        if (size < 16) return null
                        if (readU16(bytes, cursor + 8) != 1) return null // PCM only
                        channels = readU16(bytes, cursor + 10)
                        sampleRate = readU32(bytes, cursor + 12).toInt()
                        bits = readU16(bytes, cursor + 22)
                    }
                    "data" -> {
                        dataOffset = cursor + 8
                        dataSize = size
                    }
                }
                // An odd-sized chunk is followed by one pad byte, so a size of 5 advances the
                // cursor by 14.
                cursor += 8 + size + (size and 1) // chunks are word-aligned
            }
            if (bits != 16 || channels != 1 || sampleRate <= 0 || dataOffset < 0 || dataSize < 2) {
                return null
            }

            // An odd trailing byte in the data chunk is dropped.
            val frames = dataSize / 2
            // The low byte is masked and the high byte keeps its sign, so each sample reads as
            // signed little-endian.
            val mono = ShortArray(frames) { i ->
                val o = dataOffset + i * 2
                (((bytes[o].toInt() and 0xFF) or (bytes[o + 1].toInt() shl 8)).toShort())
            }
            if (sampleRate == 16000) return mono

            // Long math keeps large frame counts from overflowing, e.g. 22050 frames at 44100 Hz
            // give 8000 output samples.
            val outLen = (frames.toLong() * 16000L / sampleRate).toInt()
            if (outLen < 1) return null
            return ShortArray(outLen) { i ->
                val pos = i.toLong() * sampleRate.toLong() / 16000L
                // Clamping keeps the final positions in range, and next repeats the last frame
                // rather than reading past it.
                val idx = pos.coerceIn(0L, (frames - 1).toLong()).toInt()
                val next = (idx + 1).coerceAtMost(frames - 1)
                // frac is the remainder of the same division, e.g. at 22050 Hz, i=1 gives pos 1
                // and frac 6050/16000 ≈ 0.378.
                val frac = ((i.toLong() * sampleRate.toLong()) % 16000L).toFloat() / 16000f
                (mono[idx] + (mono[next] - mono[idx]) * frac).toInt().toShort()
            }
        } catch (_: Exception) {
            return null
        }
    }

    private fun readFourCc(bytes: ByteArray, off: Int): String =
        bytes.decodeToString(off, off + 4)

    private fun readU16(bytes: ByteArray, off: Int): Int =
        (bytes[off].toInt() and 0xFF) or ((bytes[off + 1].toInt() and 0xFF) shl 8)

    private fun readU32(bytes: ByteArray, off: Int): Long =
        (bytes[off].toLong() and 0xFF) or
            ((bytes[off + 1].toLong() and 0xFF) shl 8) or
            ((bytes[off + 2].toLong() and 0xFF) shl 16) or
            ((bytes[off + 3].toLong() and 0xFF) shl 24)
}
