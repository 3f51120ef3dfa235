/*
 * Pins the main screen's decision functions with direct calls on fixed inputs: provider validation
 * and probe results, local-model row states and download arithmetic, keep-warm expiry and peer
 * grouping. The assertions are independent of each other. The exception is modelRowRules, whose
 * fingerprint check rewrites a file in a temporary directory between two calls and removes that
 * directory at the end.
 */
package com.galverex.mobile

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the main screen rests on. */
class ScreenRulesTest {
    @Test
    fun providerValidators() {
        // A Local entry needs neither URL nor model. For SelfHosted, the model is checked first (a
        // blank model gives NEED_MODEL even with a blank URL), then the URL's presence (a lone
        // space counts as missing), then its scheme (ftp is refused, wss is accepted).
        assertEquals(ProviderTest.SttError.NONE, ProviderTest.validateStt("Local", "", ""))
        assertEquals(ProviderTest.SttError.NEED_MODEL, ProviderTest.validateStt("SelfHosted", "", ""))
        assertEquals(ProviderTest.SttError.NEED_URL, ProviderTest.validateStt("SelfHosted", " ", "m"))
        assertEquals(ProviderTest.SttError.BAD_URL, ProviderTest.validateStt("SelfHosted", "ftp://h", "m"))
        assertEquals(ProviderTest.SttError.NONE, ProviderTest.validateStt("SelfHosted", "wss://h/x", "m"))
        // An OpenAI entry may leave its URL empty, but a ws base is reported as BAD_BASE, not
        // BAD_URL.
        assertEquals(ProviderTest.SttError.NONE, ProviderTest.validateStt("OpenAI", "", "m"))
        assertEquals(ProviderTest.SttError.BAD_BASE, ProviderTest.validateStt("OpenAI", "ws://h", "m"))
        // An LLM URL needs a scheme: "localhost:11434" and a bare "h" are both BAD_URL.
        assertEquals(ProviderTest.LlmError.NEED_URL, ProviderTest.validateLlm("Ollama", "", "m"))
        assertEquals(ProviderTest.LlmError.BAD_URL, ProviderTest.validateLlm("Ollama", "localhost:11434", "m"))
        assertEquals(ProviderTest.LlmError.BAD_URL, ProviderTest.validateLlm("OpenAI", "h", "m"))
        // With the first argument false, the runner is reported whatever the pack; only with it
        // true does the missing pack show.
        assertEquals(ProviderTest.LocalBlocked.NEED_RUNNER, ProviderTest.localTestBlocked(false, false))
        assertEquals(ProviderTest.LocalBlocked.NEED_PACK, ProviderTest.localTestBlocked(true, false))
        // With its first argument false, the reason stays hidden even though a reason text is
        // given.
        assertFalse(ProviderTest.showDisabledReason(false, true, "r"))
        assertNull(ProviderTest.bearerToken("  "))
    }

    @Test
    fun providerResultsAndProbes() {
        // An elapsed time equal to the limit (10 of 10) still passes, and 11 counts as timed out,
        // so the limit is inclusive.
        assertTrue(ProviderTest.mapResult("hi", 10, 10, null).passed)
        assertTrue(ProviderTest.mapResult("hi", 11, 10, null).timedOut)
        assertFalse("blank output fails", ProviderTest.mapResult(" ", 1, 10, null).passed)
        // The error text has its whitespace runs folded, so "a\n  b" becomes "a b".
        val failed = ProviderTest.mapResult(null, 1, 10, "a\n  b")
        assertEquals("a b" to false, failed.excerpt to failed.passed)
        // Any non-null error fails the result, even an empty one over non-blank output.
        assertFalse("an empty error still fails", ProviderTest.mapResult("x", 1, 10, "").passed)
        // Excerpts keep 120 characters and add an ellipsis, so 130 x's come back as 120 plus "…".
        assertEquals("x".repeat(120) + "…", ProviderTest.excerpt("x".repeat(130)))
        assertEquals("boom", ProviderTest.runProbe { throw IllegalStateException("boom") }.error)
        // A 404 becomes "HTTP <code> · <body>", while a 401 throws, and a 300 fails the 2xx check.
        assertEquals("HTTP 404 · m", ProviderTest.probeHttpExcerpt(404, "m"))
        assertTrue(runCatching { ProviderTest.probeHttpExcerpt(401, "m") }.isFailure)
        assertTrue(runCatching { ProviderTest.requireHttp2xx(300) }.isFailure)
    }

    @Test
    fun modelRowRules() {
        val r = LocalModelDownload
        // With the third argument true the row is DOWNLOADING despite the error text. With it
        // false, the same error gives FAILED, and an empty error gives PRESENT.
        assertEquals(LocalModelDownload.RowState.DOWNLOADING, r.resolve(true, false, true, "e"))
        assertEquals(LocalModelDownload.RowState.FAILED, r.resolve(true, false, false, "e"))
        assertEquals(LocalModelDownload.RowState.PRESENT, r.resolve(true, true, false, ""))
        assertEquals(LocalModelDownload.RowState.INCOMPLETE, r.resolve(false, false, false, null, incomplete = true))
        assertTrue(r.toggleAllowed(LocalModelDownload.RowState.PRESENT))
        assertTrue(r.selectNeedsDownload(LocalModelDownload.RowState.MISMATCH))
        // Deleting the selected "a" falls back to the next listed model "b", or to the default "d"
        // when none is left. A different selection "c" is kept.
        assertEquals("b", r.fallbackAfterDelete("a", "a", listOf("a", "b"), "d"))
        assertEquals("d", r.fallbackAfterDelete("a", "a", listOf("a"), "d"))
        assertEquals("c", r.fallbackAfterDelete("a", "c", listOf("b"), "d"))
        // 250 of 1000 gives 0.25, and a zero total gives null instead of a division.
        assertEquals(0.25f, r.progressFraction(250, 1000))
        assertNull(r.progressFraction(1, 0))
        // Megabytes are 10^6 bytes, truncated: 2,500,000 gives 2.
        assertEquals(2L to 80L, r.progressMb(2_500_000, 80_000_000))
        assertTrue(r.needsWaiting(0, LocalModelDownload.NetState.METERED))
        assertFalse(r.needsWaiting(5, LocalModelDownload.NetState.OFFLINE))

        // A missing file is recorded as "missing:-", and rewriting a file with a different length
        // changes the fingerprint.
        val dir = Files.createTempDirectory("pack").toFile()
        val f = File(dir, "a").apply { writeText("1") }
        val before = r.packFingerprint(listOf(f, File(dir, "missing")))
        assertTrue(before.endsWith("missing:-"))
        f.writeText("12")
        assertNotEquals(before, r.packFingerprint(listOf(f, File(dir, "missing"))))
        // Results are cached per id and fingerprint, a null result included: the repeated "fp"
        // call reuses the first result, and "fp2" runs again, for two runs in all.
        val cache = LocalModelDownload.PackVerifyCache()
        var runs = 0
        repeat(2) { cache.getOrPut("id", "fp") { runs++; null } }
        cache.getOrPut("id", "fp2") { runs++ }
        assertEquals(2, runs)
        dir.deleteRecursively()
    }

    @Test
    fun keepWarmAndPeerRules() {
        // The duration is in seconds and expiry is strict: 60 seconds is still warm at 60,000 ms
        // and expired at 60,001. INDEFINITE never expires, even at Long.MAX_VALUE.
        assertTrue(LocalKeepWarm.isExpired(0, 0, 1))
        assertFalse(LocalKeepWarm.isExpired(0, 60, 60_000))
        assertTrue(LocalKeepWarm.isExpired(0, 60, 60_001))
        assertFalse(LocalKeepWarm.isExpired(0, LocalKeepWarm.INDEFINITE, Long.MAX_VALUE))
        assertEquals("keep_llm_m1", LocalKeepWarm.keepKey("llm", "m1"))
        // The flags are tested in order. The first gives TRUSTED whatever follows, then the second
        // gives INCOMING, the third WAITING (even with the fourth set), the fourth NEARBY, and no
        // flag OTHER.
        assertEquals(PeerBucket.TRUSTED, peerBucket(true, true, true, true))
        assertEquals(PeerBucket.INCOMING, peerBucket(false, true, true, false))
        assertEquals(PeerBucket.WAITING, peerBucket(false, false, true, true))
        assertEquals(PeerBucket.NEARBY, peerBucket(false, false, false, true))
        assertEquals(PeerBucket.OTHER, peerBucket(false, false, false, false))
    }
}
