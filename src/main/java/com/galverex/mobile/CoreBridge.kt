package com.galverex.mobile

import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/** Thin JNI facade over the native core. This only marshals strings/PCM and unwraps
 *  the core's JSON replies; it never second-guesses the result. */
object CoreBridge {

    /**
     * Generation counter for settings jobs. A job claims a generation and may only
     * apply while that generation is still the current one; [invalidate] supersedes
     * every job claimed so far. A reset is re-armed only for the
     * [RESET_INCOMPLETE_WARNING] warning, as decided by [resetNeedsRetry].
     */
    object SettingsJobs {
        /**
         * Starts at 0 and claim() pre-increments, so the first generation handed out is 1 and
         * isCurrent() treats 0 as never current. nextJobGen() keeps that gap: MAX_VALUE and -1
         * both map to 1 instead of overflowing or landing on 0, and 5 maps to 6.
         */
        private val epoch = AtomicLong(0L)

        /** The single claim primitive: issue the next (newer) generation. */
        @JvmStatic
        fun claim(): Long = epoch.incrementAndGet()

        /** A job applies iff its generation equals the current one. */
        @JvmStatic
        fun jobApplies(currentGen: Long, jobGen: Long): Boolean = currentGen == jobGen

        /** Supersede everything claimed so far. */
        @JvmStatic
        fun invalidate() { epoch.incrementAndGet() }

        /** The next job generation: strictly increasing, skipping 0 and wrapping to 1. */
        @JvmStatic
        fun nextJobGen(currentGen: Long): Long =
            if (currentGen == Long.MAX_VALUE || currentGen + 1L == 0L) 1L else currentGen + 1L

        /** Keep a finished reset retryable only while it is still the current job. */
        @JvmStatic
        fun isCurrent(gen: Long): Boolean = gen != 0L && gen == epoch.get()

        /** Re-arm a reset ONLY for its incomplete failure. */
        @JvmStatic
        fun resetNeedsRetry(warning: String?): Boolean = warning == RESET_INCOMPLETE_WARNING

        /** Test-only: reset the generator for deterministic unit assertions. */
        @JvmStatic
        fun resetForTests() { epoch.set(0L) }

        /** The only reset warning that may re-arm a reset job. */
        const val RESET_INCOMPLETE_WARNING = "settings.reset.incomplete"
    }

    /**
     * Runs on first access to CoreBridge itself. SettingsJobs is a separate nested object, so
     * using it never loads the native library.
     */
    init { System.loadLibrary("galverex_core") }

    /** Unwrap a JNI `ok`/`data`/`error` result, throwing `IllegalStateException` on failure. */
    fun dataOf(raw: String): Any? {
        val v = JSONObject(raw)
        // A reply with no "ok" field counts as a failure. A missing "error" falls back to a
        // generic message, and error() throws IllegalStateException.
        if (!v.optBoolean("ok", false)) error(v.optString("error", "unknown core error"))
        // A JSON null or absent "data" becomes Kotlin null. Casting callers such as open() then
        // fail inside runCatching.
        return if (v.isNull("data")) null else v.get("data")
    }

    fun open(filesDir: String, dbKeyHex: String): Result<String> = runCatching {
        // Only the shape of the reply is checked. Its contents are discarded and success is
        // reported as the literal "ok".
        dataOf(nativeOpen(filesDir, dbKeyHex)) as? JSONObject ?: error("bad open reply")
        "ok"
    }

    /**
     * The whole reply is parsed as the settings object, with no ok/data/error unwrapping.
     */
    fun getSettings(): Result<JSONObject> = runCatching { JSONObject(nativeGetSettings()) }
    /**
     * Only failure matters here. Any returned data is ignored.
     */
    fun putSettings(s: JSONObject): Result<Unit> = runCatching { dataOf(nativePutSettings(s.toString())); Unit }

    // ── Streaming utterance lifecycle: start, feed PCM frames as they are captured,
    //    then finish or cancel.
    fun startUtterance(rate: Int) { nativeStartUtterance(rate) }
    fun pushPcm(data: ShortArray, n: Int) { nativePushPcm(data, n) }

    /** Finalize → (rawTranscript, engine). */
    fun finishUtterance(): Pair<String, String> {
        // This throws directly instead of returning a Result, either from dataOf or from a
        // ClassCastException when data is not an object. A missing "engine" becomes "".
        val d = dataOf(nativeFinishUtterance()) as JSONObject
        return d.getString("text") to d.optString("engine", "")
    }

    fun cancelUtterance() { nativeCancelUtterance() }

    /** The core's default cleanup prompt. */
    fun defaultCleanupPrompt(): Result<String> = runCatching { dataOf(nativeDefaultCleanupPrompt()) as String }

    /**
     * Fails inside the Result when the reply lacks an integer "removed".
     */
    fun purgeHistory(days: Int): Result<Int> =
        runCatching { (dataOf(nativePurgeHistory(days)) as JSONObject).getInt("removed") }

    /** Usage statistics computed in the core. */
    fun usageStats(): Result<JSONObject> = runCatching { dataOf(nativeUsageStats()) as JSONObject }

    /** Per-day activity counts over the last `days` days. */
    fun dailyActivity(days: Int): Result<JSONArray> =
        runCatching { dataOf(nativeDailyActivity(days)) as JSONArray }

    // ── P2P sync. The core owns the transport and pairing.
    fun syncStart(): Result<String> = runCatching { dataOf(nativeSyncStart()) as String }
    fun syncStop() { nativeSyncStop() }
    /**
     * Like getSettings, this decodes the raw status without the ok/data/error envelope.
     */
    fun syncStatus(): Result<JSONObject> = runCatching { JSONObject(syncStatusRaw()) }
    // The raw status/peers JSON, left for the caller to decode.
    fun syncStatusRaw(): String = nativeSyncStatus()
    fun syncPeersRaw(): String = nativeSyncPeers()
    fun syncTrust(nodeId: String, accept: Boolean): Result<String> =
        runCatching { dataOf(nativeSyncTrust(nodeId, accept)) as String }
    /** This device's label shown to peers. Empty on failure. */
    fun displayName(): String = try {
        // Every exception, including a failed cast, ends up as an empty label.
        dataOf(nativeDisplayName()) as String
    } catch (e: Exception) {
        ""
    }
    /** Save a peer reached by an explicit address. */
    fun syncAdd(nodeId: String, address: String, name: String): Result<String> =
        runCatching { dataOf(nativeSyncAdd(nodeId, address, name)) as String }
    fun syncNow(nodeId: String): Result<String> = runCatching { dataOf(nativeSyncNow(nodeId)) as String }
    fun syncAllNow(): Result<List<String>> = runCatching {
        val a = dataOf(nativeSyncAllNow()) as JSONArray; (0 until a.length()).map { a.getString(it) }
    }

    // ── Custom vocabulary words.
    fun getWords(): List<String> = try {
        // This parses a bare array, not an ok/data envelope. Any failure returns an empty list,
        // which looks the same as having no words.
        val a = JSONArray(nativeGetWords()); (0 until a.length()).map { a.getString(it) }
    } catch (e: Exception) {
        emptyList()
    }
    fun addWord(word: String): Result<Unit> = runCatching { dataOf(nativeAddWord(word)); Unit }
    fun deleteWord(word: String): Result<Unit> = runCatching { dataOf(nativeDeleteWord(word)); Unit }

    // ── Voice snippets (trigger → replacement text).
    fun getSnippets(): List<Pair<String, String>> = try {
        // One entry missing "trigger" or "replacement" throws, so the whole list falls back to
        // empty.
        val a = JSONArray(nativeGetSnippets())
        (0 until a.length()).map { val o = a.getJSONObject(it); o.getString("trigger") to o.getString("replacement") }
    } catch (e: Exception) {
        emptyList()
    }
    fun putSnippet(trigger: String, replacement: String): Result<Unit> =
        runCatching { dataOf(nativePutSnippet(trigger, replacement)); Unit }
    fun deleteSnippet(trigger: String): Result<Unit> =
        runCatching { dataOf(nativeDeleteSnippet(trigger)); Unit }

    // ── On-device local LLM.
    /** Raw local-LLM status JSON from the core. */
    fun localLlmStatusRaw(): String = nativeLocalLlmStatus()
    /** The raw prompt reply the core builds for this system prompt and transcript. */
    fun localLlmPrompt(system: String, transcript: String): String =
        nativeLocalLlmPrompt(system, transcript)

    @JvmStatic external fun nativeOpen(filesDir: String, dbKeyHex: String): String
    @JvmStatic external fun nativeGetSettings(): String
    @JvmStatic external fun nativePutSettings(json: String): String
    @JvmStatic external fun nativeStartUtterance(sampleRate: Int): String
    @JvmStatic external fun nativePushPcm(data: ShortArray, length: Int): String
    @JvmStatic external fun nativeFinishUtterance(): String
    @JvmStatic external fun nativeCancelUtterance(): String
    @JvmStatic external fun nativeDefaultCleanupPrompt(): String
    @JvmStatic external fun nativePurgeHistory(days: Int): String
    @JvmStatic external fun nativeUsageStats(): String
    @JvmStatic external fun nativeDailyActivity(days: Int): String
    @JvmStatic external fun nativeSyncStart(): String
    @JvmStatic external fun nativeSyncStop(): String
    @JvmStatic external fun nativeSyncStatus(): String
    @JvmStatic external fun nativeSyncPeers(): String
    @JvmStatic external fun nativeSyncTrust(nodeId: String, accept: Boolean): String
    @JvmStatic external fun nativeDisplayName(): String
    @JvmStatic external fun nativeSyncAdd(nodeId: String, address: String, name: String): String
    @JvmStatic external fun nativeSyncNow(nodeId: String): String
    @JvmStatic external fun nativeSyncAllNow(): String
    @JvmStatic external fun nativeGetWords(): String
    @JvmStatic external fun nativeAddWord(word: String): String
    @JvmStatic external fun nativeDeleteWord(word: String): String
    @JvmStatic external fun nativeGetSnippets(): String
    @JvmStatic external fun nativePutSnippet(trigger: String, replacement: String): String
    @JvmStatic external fun nativeDeleteSnippet(trigger: String): String
    @JvmStatic external fun nativeLocalLlmStatus(): String
    @JvmStatic external fun nativeLocalLlmPrompt(system: String, transcript: String): String

    // ── History reads, delete and clear.
    @JvmStatic external fun nativeGetHistory(limit: Int): String
    @JvmStatic external fun nativeDeleteHistory(uuid: String): String
    @JvmStatic external fun nativeClearHistory(): String
}
