package com.galverex.mobile

import kotlin.math.sin

/**
 * Provider self-test helpers for STT/LLM providers.
 *
 * [runProbe] times the probe and rolls it into the shared
 * [Result] pass rule (a successful, fast-enough, non-blank probe === passed)
 * and checks it against the provider's timeout.
 */
object ProviderTest {

    /**
     * When output is blank, excerpt holds the flattened error text, or "" if there is none.
     */
    data class Result(
        val passed: Boolean,
        val latencyMs: Long,
        val excerpt: String,
        val error: String? = null,
        val timedOut: Boolean = false,
    )

    const val EXCERPT_MAX = 120
    const val LOCAL_TIMEOUT_MS = 60_000L
    const val SERVER_TIMEOUT_MS = 10_000L  // HTTP STT, remote LLM

    /** Flatten whitespace to single spaces and cap at [maxChars], ending with "…" when cut. */
    fun excerpt(output: String, maxChars: Int = EXCERPT_MAX): String {
        // \s+ also folds newlines and tabs. A cut result is up to maxChars + 1 chars long,
        // counting the "…".
        val one = output.replace(Regex("\\s+"), " ").trim()
        return if (one.length <= maxChars) one else one.take(maxChars).trimEnd() + "…"
    }

    /**
     * Map a probe outcome ([output] = the transcript / LLM
     * reply, or null+[error] on failure) and the measured [latencyMs] to a
     * [Result], enforcing the *pass bar*: non-blank output ∧ no error ∧ no
     * timeout. A probe that answers nothing is a ✗ even if it didn't error.
     * excerpt = first chars of output, else the error, flattened one-line.
     */
    fun mapResult(
        output: String?,
        latencyMs: Long,
        timeoutMs: Long,
        error: String?,
    ): Result {
        // The timeout is judged after the probe returns, and nothing is interrupted. Latency
        // exactly equal to the timeout still passes.
        val timedOut = latencyMs > timeoutMs
        val ex = when {
            !output.isNullOrBlank() -> excerpt(output)
            !error.isNullOrBlank() -> excerpt(error)
            else -> ""
        }
        // This tests error for null, not blank, so an empty error string still fails even though
        // the excerpt falls back to "".
        val passed = error == null && !timedOut && !output.isNullOrBlank()
        return Result(passed, latencyMs, ex, error, timedOut)
    }

    // Three provider-class wrappers — identical rules, differing only in
    // their default timeout.
    fun mapLocalSttResult(
        output: String?,
        latencyMs: Long,
        timeoutMs: Long = LOCAL_TIMEOUT_MS,
        error: String? = null,
    ): Result =
        mapResult(output, latencyMs, timeoutMs, error)

    fun mapServerSttResult(
        output: String?,
        latencyMs: Long,
        timeoutMs: Long = SERVER_TIMEOUT_MS,
        error: String? = null,
    ): Result =
        mapResult(output, latencyMs, timeoutMs, error)

    fun mapRemoteLlmResult(
        output: String?,
        latencyMs: Long,
        timeoutMs: Long = SERVER_TIMEOUT_MS,
        error: String? = null,
    ): Result =
        mapResult(output, latencyMs, timeoutMs, error)

    /** Converts a local LLM self-test result. */
    fun fromSelfTest(r: LocalLlmManager.SelfTestResult): Result =
        Result(r.passed, r.latencyMs, r.excerpt, r.error, r.timedOut)

    /**
     * Generic probe runner: times [probe] (wall-clock, ms) which returns the
     * model/transcript output and throws (carrying its own error text) on
     * failure, then rolls the outcome through [mapResult].
     */
    fun runProbe(timeoutMs: Long = SERVER_TIMEOUT_MS, probe: () -> String): Result {
        // nanoTime is monotonic, so wall-clock changes cannot skew latency. Integer division
        // truncates to whole ms.
        val t0 = System.nanoTime()
        return try {
            val out = probe()
            val latencyMs = (System.nanoTime() - t0) / 1_000_000
            mapResult(out, latencyMs, timeoutMs, error = null)
        } catch (e: Exception) {
            val latencyMs = (System.nanoTime() - t0) / 1_000_000
            // A message-less exception becomes "failed", so error is never null here and the
            // result never passes. Only Exception is caught; Errors propagate.
            mapResult(null, latencyMs, timeoutMs, e.message ?: "failed")
        }
    }

    /**
     * A one-second 440 Hz tone as mono 16-bit PCM, amplitude 10000, for the
     * STT probes. Not speech, so it only proves the call path.
     */
    fun samplePcm16(sampleRate: Int = 16000): ShortArray {
        // One sample per tick for one second, e.g. 16000 samples at 16 kHz.
        val n = sampleRate // one second of samples
        return ShortArray(n) { i ->
            val v = 10000.0 * sin(2.0 * Math.PI * 440.0 * i / sampleRate)
            // Peak 10000 fits in a Short, so the cast never wraps. toInt truncates toward zero.
            v.toInt().toShort()
        }
    }

    // ── Provider-selection guards (validate before the user runs a test) ──

    /** STT config-validity states; a test runs only on NONE. */
    enum class SttError { NONE, NEED_URL, NEED_MODEL, BAD_URL, BAD_BASE }

    /** LLM config-validity states. */
    enum class LlmError { NONE, NEED_URL, NEED_MODEL, BAD_URL }

    /**
     * Local STT needs nothing; every other kind needs a model. Self-hosted
     * also needs an http(s)/ws(s) URL; other kinds accept an optional
     * http(s) endpoint base.
     */
    fun validateStt(
        kind: String,
        url: String,
        model: String,
    ): SttError {
        val b = url.trim()
        val m = model.trim()
        return when (kind) {
            "Local" -> SttError.NONE
            "SelfHosted" -> when {
                // The model is checked first, so a config missing both reports NEED_MODEL.
                m.isEmpty() -> SttError.NEED_MODEL
                b.isEmpty() -> SttError.NEED_URL
                !setOf("http", "https", "ws", "wss").contains(b.substringBefore("://", "")) ||
                    !b.contains("://") -> SttError.BAD_URL
                else -> SttError.NONE
            }    else -> when {
                m.isEmpty() -> SttError.NEED_MODEL
                // An empty base is allowed here; only a non-empty one must carry an http(s)
                // scheme.
                b.isNotEmpty() && (!b.contains("://") ||
                    !setOf("http", "https").contains(b.substringBefore("://", ""))) -> SttError.BAD_BASE
                else -> SttError.NONE
            }
        }
    }

    /**
     * Local LLM needs nothing; every other kind needs a model. Ollama also
     * needs an http(s) URL; other kinds accept an optional http(s) base.
     */
    fun validateLlm(
        kind: String,
        url: String,
        model: String,
    ): LlmError {
        val b = url.trim()
        val m = model.trim()
        return when (kind) {
            "Local" -> LlmError.NONE
            "Ollama" -> when {
                m.isEmpty() -> LlmError.NEED_MODEL
                b.isEmpty() -> LlmError.NEED_URL
                !b.contains("://") || !setOf("http", "https").contains(b.substringBefore("://", "")) ->
                    LlmError.BAD_URL
                else -> LlmError.NONE
            }    else -> when {
                m.isEmpty() -> LlmError.NEED_MODEL
                b.isNotEmpty() && (!b.contains("://") ||
                    !setOf("http", "https").contains(b.substringBefore("://", ""))) -> LlmError.BAD_URL
                else -> LlmError.NONE
            }
        }
    }

    /**
     * Gate the local test on its two prerequisites: the runner must be
     * supported AND the pack must be verified.
     */
    fun localTestAllowed(runnerSupported: Boolean, packVerified: Boolean): Boolean =
        runnerSupported && packVerified

    /**
     * The runner is checked first, so when both are missing the result is NEED_RUNNER.
     */
    enum class LocalBlocked { NONE, NEED_RUNNER, NEED_PACK }
    fun localTestBlocked(runnerSupported: Boolean, packVerified: Boolean): LocalBlocked =
        when {
            !runnerSupported -> LocalBlocked.NEED_RUNNER
            !packVerified -> LocalBlocked.NEED_PACK
            else -> LocalBlocked.NONE
        }

    /**
     * Whether a test button's disabled reason should be shown: only when the
     * button is disabled, no run is in flight, and a reason exists.
     */
    fun showDisabledReason(enabled: Boolean, busy: Boolean, reason: String?): Boolean =
        !enabled && !busy && reason != null

    /** The trimmed key, or null when it is blank. */
    fun bearerToken(apiKey: String): String? = apiKey.trim().takeIf { it.isNotEmpty() }

    fun sttServerTestAllowed(
        kind: String,
        url: String,
        model: String,
    ): Boolean = validateStt(kind, url, model) == SttError.NONE

    fun llmRemoteTestAllowed(
        kind: String,
        url: String,
        model: String,
    ): Boolean = validateLlm(kind, url, model) == LlmError.NONE

    /** Throws unless [code] is a 2xx HTTP status. */
    fun requireHttp2xx(code: Int) {
        // The range is inclusive, so 200 and 299 both pass.
        if (code !in 200..299) throw IllegalStateException("http $code")
    }

    /** 401/403 throw (the key was rejected); any other code becomes the excerpt. */
    fun probeHttpExcerpt(code: Int, model: String): String = when (code) {
        // Throwing inside a probe makes runProbe record an error. Any other status returns
        // non-blank text, which mapResult counts as passed.
        401, 403 -> throw IllegalStateException("http $code · $model")
        else -> "HTTP $code · $model"
    }

}
