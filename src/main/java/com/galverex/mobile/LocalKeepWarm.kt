package com.galverex.mobile

import android.content.SharedPreferences
import android.os.SystemClock

/**
 * Shared logic for the local-model in-memory cache, used by STT keep-warm and
 * LLM keep-alive: constants, presets, the deterministic [isExpired] decision,
 * persistence-key builders and per-model preference accessors.
 * [nowMs] is the clock source; callers pass the time in so [isExpired] stays pure.
 */
object LocalKeepWarm {

    /** Model kind discriminator for the per-model keep/think prefs. */
    const val KIND_STT = "stt"
    /**
     * Kind strings are embedded in stored pref keys; changing one orphans values already saved
     * under it.
     */
    const val KIND_LLM = "llm"

    /**
     * Keep-alive / keep-warm seconds presets.
     * 0 = immediate-unload; [INDEFINITE] = never-unload.
     */
    fun presets(): List<Long> = listOf(0L, 60L, 600L, 1800L, INDEFINITE)

    /** Immediate-unload sentinel: drop on release after every request. */
    const val IMMEDIATE = 0L

    /** Indefinite-retention sentinel: never expires on idle. */
    const val INDEFINITE = -1L

    /**
     * Preset thinking-budget tokens for the on-device LLM. The first entry (0) = Off.
     */
    fun thinkBudgets(): List<Int> = listOf(0, 512, 1024, 2048)

    /** Per-model SharedPreferences key for the cached-residency seconds. */
    fun keepKey(kind: String, id: String): String = "keep_${kind}_$id"

    /** Per-model SharedPreferences key for the LLM thinking budget; LLM-only, no kind param. */
    fun thinkKey(id: String): String = "think_llm_$id"

    /**
     * Pure keep-alive expiry decision: a negative [keepSecs] never expires
     * (INDEFINITE); otherwise the cache expires once more than keepSecs*1000 ms
     * have elapsed since [lastUsedMs].
     */
    @JvmStatic
    fun isExpired(lastUsedMs: Long, keepSecs: Long, nowMs: Long): Boolean =
        keepSecs >= 0 && (nowMs - lastUsedMs) > keepSecs * 1000L

    /**
     * Read the per-model cached-residency seconds, falling back to [default].
     */
    @JvmStatic
    fun readKeepSecs(prefs: SharedPreferences, kind: String, id: String, default: Long): Long =
        try {
            // Example: keepKey("llm", "m1") gives "keep_llm_m1".
            val key = keepKey(kind, id)
            // A value stored under this key with another type makes getLong throw; the catch then
            // returns default.
            if (prefs.contains(key)) prefs.getLong(key, default) else default
        } catch (_: Exception) { default }

    /** Persist the per-model cached-residency seconds. */
    @JvmStatic
    fun writeKeepSecs(prefs: SharedPreferences, kind: String, id: String, secs: Long) {
        // apply() commits asynchronously with no result, and errors are swallowed, so a failed
        // write is silent.
        try { prefs.edit().putLong(keepKey(kind, id), secs).apply() } catch (_: Exception) {}
    }

    /** Read the per-model LLM thinking budget; defaults to 0 = Off. */
    @JvmStatic
    fun readThinkBudget(prefs: SharedPreferences, id: String): Int =
        try {
            // Example: thinkKey("m1") gives "think_llm_m1".
            val key = thinkKey(id)
            // A missing or unreadable value reads as 0, which callers treat as thinking Off.
            if (prefs.contains(key)) prefs.getInt(key, 0) else 0
        } catch (_: Exception) { 0 }

    /** Persist the per-model LLM thinking budget. */
    @JvmStatic
    fun writeThinkBudget(prefs: SharedPreferences, id: String, budget: Int) {
        // Failures are swallowed, so a lost write reads back as the previous value or 0.
        try { prefs.edit().putInt(thinkKey(id), budget).apply() } catch (_: Exception) {}
    }

    /** Monotonic clock (elapsed realtime) used for keep-alive bookkeeping. */
    @JvmStatic
    fun nowMs(): Long = SystemClock.elapsedRealtime()
}
