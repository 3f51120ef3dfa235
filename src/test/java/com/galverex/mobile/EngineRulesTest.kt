/*
 * Pins the on-device speech and language-model rules: voice-activity chunking, snippet expansion
 * and word boost, WAV decoding, manifest parsing, download resume choices and self-test mapping.
 * Inputs are built in memory as tones, raw WAV bytes and manifest JSON.
 */
package com.galverex.mobile

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the on-device engines rest on. */
class EngineRulesTest {
    /**
     * Alternates +amp and -amp on every sample, a loud signal that chunking treats as speech.
     */
    private fun tone(samples: Int, amp: Int = 8000) = ShortArray(samples) { if (it % 2 == 0) amp.toShort() else (-amp).toShort() }

    @Test
    fun vadChunksCutAtSilenceAndCapLength() {
        assertEquals(emptyList<IntRange>(), LocalStt.chunkPcm(ShortArray(0)))
        // At 16 000 samples a second, this is 2 s of tone, 0.5 s of silence and 1 s of tone.
        val speechGapSpeech = tone(32_000) + ShortArray(8_000) + tone(16_000)
        val cuts = LocalStt.chunkPcm(speechGapSpeech)
        assertTrue(cuts.size >= 2)
        assertEquals(0, cuts.first().first)
        assertEquals(speechGapSpeech.size - 1, cuts.last().last)
        // 20 s of tone, or 320 000 samples, is cut so that no chunk exceeds 128 000 samples.
        assertTrue("no chunk passes 8 s", LocalStt.chunkPcm(tone(16_000 * 20)).all { it.count() <= 128_000 })
    }

    @Test
    fun snippetsAndWordBoost() {
        val pairs = LocalStt.snippetPairs(listOf("brb, b r b" to "be right back", "br" to "XX"))
        // Matching ignores case and takes whole words only, so br does not fire inside brb.
        assertEquals("ok be right back now", LocalStt.expandSnippets("ok BRB now", pairs))
        assertEquals("brbx stays", LocalStt.expandSnippets("brbx stays", pairs))
        // kubernetis is one edit from Kubernetes, so the listed spelling replaces it.
        assertEquals("deploy to Kubernetes today", LocalStt.applyWordBoost("deploy to kubernetis today", listOf("Kubernetes")))
        assertEquals("the cat", LocalStt.applyWordBoost("the cat", listOf("Kubernetes")))
        assertEquals(0, LocalStt.levenshteinCapped("abc", "abc", 0))
        assertEquals(1, LocalStt.levenshteinCapped("kitten", "sitten", 2))
        // Past the cap the result is cap plus one: a and abcdef differ by 5, so cap 2 gives 3.
        assertEquals(3, LocalStt.levenshteinCapped("a", "abcdef", 2))
    }

    private fun wav(rate: Int, channels: Int, bits: Int, data: ShortArray, extra: ByteArray = ByteArray(0)): ByteArray {
        val b = ByteBuffer.allocate(44 + extra.size + data.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + extra.size + data.size * 2).put("WAVE".toByteArray())
        // A 16-byte fmt chunk with format 1 for PCM, then byte rate and block align derived from
        // rate, channels and bits.
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort()).putInt(rate)
            .putInt(rate * channels * bits / 8).putShort((channels * bits / 8).toShort()).putShort(bits.toShort())
        // An extra chunk goes between fmt and data, and the decoder has to skip it.
        b.put(extra)
        b.put("data".toByteArray()).putInt(data.size * 2)
        data.forEach { b.putShort(it) }
        return b.array()
    }

    @Test
    fun wavDecoding() {
        val pcm = shortArrayOf(1, -2, 300, -32768)
        assertEquals(pcm.toList(), SampleSpeech.decodeWav16kMono(wav(16000, 1, 16, pcm))!!.toList())
        val list = "LIST".toByteArray() + byteArrayOf(3, 0, 0, 0, 1, 2, 3, 0)
        assertEquals(pcm.toList(), SampleSpeech.decodeWav16kMono(wav(16000, 1, 16, pcm, list))!!.toList())
        // Half a second at 32 kHz becomes 8000 samples at 16 kHz.
        assertEquals(8000, SampleSpeech.decodeWav16kMono(wav(32000, 1, 16, ShortArray(16000)))!!.size)
        // Stereo input and a header cut to 40 bytes both decode to null.
        assertNull(SampleSpeech.decodeWav16kMono(wav(16000, 2, 16, pcm)))
        assertNull(SampleSpeech.decodeWav16kMono(wav(16000, 1, 16, pcm).copyOf(40)))
    }

    @Test
    fun llmManifestDownloadsAndSelfTests() {
        val json = """{"models":[{"id":"a","url":"https://h/a.task","sha256":"ab","size_bytes":10},
            {"id":"b","url":"u","sha256":"cd","size_bytes":5,"min_ram_mb":3000,"runtime":"litertlm"}]}"""
        val assets = LocalLlmManager.parseManifest(json)
        assertEquals(listOf("a", "b"), assets.map { it.id })
        // Without runtime or min_ram_mb, an asset gets the MediaPipe runtime and 0.
        assertEquals(LocalLlmManager.RUNTIME_MEDIAPIPE to 0L, assets[0].runtime to assets[0].minRamMb)
        assertEquals(LocalLlmManager.RUNTIME_LITERTLM, assets[1].runtime)
        assertEquals(emptyList<LocalLlmManager.ModelAsset>(), LocalLlmManager.parseManifest("""{"models":[]}"""))
        assertTrue(runCatching { LocalLlmManager.parseManifest("""[{"id":"a"}]""") }.isFailure)

        // With 10 bytes on disk, 206 appends, 200 restarts and 416 verifies what is there; with
        // none, 416 restarts and 500 fails.
        assertEquals(LocalLlmManager.ResumeAction.APPEND, LocalLlmManager.resumeAction(10, 206))
        assertEquals(LocalLlmManager.ResumeAction.RESTART, LocalLlmManager.resumeAction(10, 200))
        assertEquals(LocalLlmManager.ResumeAction.VERIFY, LocalLlmManager.resumeAction(10, 416))
        assertEquals(LocalLlmManager.ResumeAction.RESTART, LocalLlmManager.resumeAction(0, 416))
        assertEquals(LocalLlmManager.ResumeAction.FAIL, LocalLlmManager.resumeAction(0, 500))

        // The time limit is inclusive: 60 000 ms passes, and 60 001 fails but keeps the output.
        assertTrue(LocalLlmManager.mapSelfTestResult("ok", 60_000, 60_000, null).passed)
        val slow = LocalLlmManager.mapSelfTestResult("ok", 60_001, 60_000, null)
        assertEquals(false to "ok", slow.passed to slow.excerpt)
        assertEquals("boom", LocalLlmManager.mapSelfTestResult(null, 1, 10, "boom").excerpt)
        // The innermost cause's message is used, and a blank one becomes failed.
        assertEquals("disk full", LocalLlmManager.rootMessage(RuntimeException("wrap", IOException("disk full"))))
        assertEquals("failed", LocalLlmManager.rootMessage(RuntimeException(" ")))
    }
}
