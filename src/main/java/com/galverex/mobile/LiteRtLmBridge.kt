package com.galverex.mobile

import android.os.SystemClock
import android.util.Log
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Content
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.SamplerConfig
import com.google.ai.edge.litertlm.ThinkingConfig
import java.io.File
import java.util.IdentityHashMap

/**
 * Java-facing bridge to the LiteRT-LM engine.
 *
 * One-process cache: when [keepSecs] > 0 the engine is retained between calls
 * and reused, and dropped once idle past the window, on a model switch or on
 * [releaseAll]. keepSecs == 0 tears the engine down after every call. A dropped engine that
 * a conversation still runs on is closed when its last conversation ends.
 */
object LiteRtLmBridge {
    private val lock = Any()
    @Volatile private var engine: Engine? = null
    @Volatile private var engineKey: String? = null
    @Volatile private var lastUsedMs: Long = 0L
    /** Conversations running on each engine, guarded by [lock]. */
    private val running = IdentityHashMap<Engine, Int>()

    /**
     * Run one conversation with [system] as the system instruction and
     * [transcript] as the single user turn.
     * @param keepSecs residency window after last use; 0 = immediate-unload.
     * @throws IllegalArgumentException if [modelPath] is missing/not a file.
     */
    @JvmStatic
    fun generate(
        modelPath: String,
        system: String,
        transcript: String,
        maxTokens: Int?,
        cacheDirPath: String,
        keepSecs: Long,
        thinkingBudget: Int?,
    ): String {
        // The file check runs before the lock, so a missing model throws without closing or
        // replacing the resident engine.
        if (!File(modelPath).isFile) {
            throw IllegalArgumentException("local llm model not ready at $modelPath")
        }
        // Read once and used only for the idle-expiry test below; the recency stamp in the finally
        // block reads the clock again after compute.
        val now = SystemClock.elapsedRealtime()

        // Phase 1 — under one critical section: idle-expire, switch, and pick or
        // load the engine. Always returns a non-null engine or throws, and counts this call as
        // running on it.
        val eng = synchronized(lock) {
            // A switch closes the engine first, so the expiry check below skips it and a new
            // engine is loaded for modelPath.
            if (engine != null && engineKey != modelPath) {
                Log.i("MwLlm", "keep: model switch, closing resident litertlm engine")
                closeEngineLocked()
            }
            // Example: keepSecs=60, lastUsedMs=1000 expires only once now exceeds 61000.
            // INDEFINITE (-1) never expires here.
            if (engine != null && LocalKeepWarm.isExpired(lastUsedMs, keepSecs, now)) {
                Log.i("MwLlm", "keep: idle-expired idle=${(now - lastUsedMs) / 1000}s keep=${keepSecs}s, closing resident litertlm engine")
                closeEngineLocked()
            }
            val existing = engine
            (if (existing != null && engineKey == modelPath) {
                Log.i("MwLlm", "keep: reusing resident litertlm engine")
                existing
            } else {
                // Loading happens inside the lock, so concurrent callers wait for this load
                // instead of creating a second engine. If every backend fails, the exception
                // propagates and the cache stays empty.
                val created = loadEngine(modelPath, maxTokens, cacheDirPath)
                engine = created
                engineKey = modelPath
                Log.i("MwLlm", "keep: litertlm engine loaded for $modelPath")
                created
            }).also { running[it] = (running[it] ?: 0) + 1 }
        }

        // Phase 2 — off the lock (can block seconds): conversation compute only.
        return try {
            // Compute runs outside the lock, so releaseAll, dropCached and other generate calls
            // are not held up for its duration; they leave this engine open while it runs.
            runOnce(eng, system, transcript, thinkingBudget)
        } finally {
            // Phase 3 — under the lock: release immediately or stamp recency.
            synchronized(lock) {
                val left = running.getValue(eng) - 1
                if (left > 0) running[eng] = left else running.remove(eng)
                // The last conversation on an engine dropped meanwhile closes it.
                if (left == 0 && engine !== eng) try { eng.close() } catch (_: Exception) {}
                // This runs in finally, so the immediate policy also unloads after a failed or
                // thrown conversation. It drops whatever engine is resident at that moment.
                if (keepSecs == LocalKeepWarm.IMMEDIATE) {
                    Log.i("MwLlm", "keep: immediate policy, closing litertlm engine")
                    closeEngineLocked()
                } else if (engineKey == modelPath) {
                    // Only renew if our engine is still the cached one.
                    lastUsedMs = SystemClock.elapsedRealtime()
                }
            }
        }
    }

    /** Drops whatever engine is resident. */
    @JvmStatic
    fun releaseAll() {
        synchronized(lock) { closeEngineLocked() }
    }

    /** Drops the resident engine only if it was loaded for [modelPath]. */
    @JvmStatic
    fun dropCached(modelPath: String) {
        synchronized(lock) {
            if (engineKey == modelPath) {
                Log.i("MwLlm", "keep: dropping cached litertlm engine for $modelPath")
                closeEngineLocked()
            }
        }
    }

    // Caller must hold lock. Null-safe + idempotent; close errors are ignored.
    private fun closeEngineLocked() {
        // Close errors are swallowed so the fields below are always cleared and a failing close
        // cannot leave a stale engine cached. An engine with a running conversation is left to
        // generate's finally block, which closes it after the last one.
        try { engine?.takeIf { it !in running }?.close() } catch (_: Exception) {}
        engine = null
        engineKey = null
        lastUsedMs = 0L
    }

    /** Tries GPU then CPU for models that prefer the GPU; otherwise CPU only. */
    @Suppress("DEPRECATION")
    private fun loadEngine(modelPath: String, maxTokens: Int?, cacheDirPath: String): Engine {
        // Backends are built lazily, so the CPU backend is constructed only if the GPU attempt
        // throws.
        val backends: List<() -> Backend> = if (LocalLlmManager.preferGpuFor(modelPath)) {
            listOf(
                { Backend.GPU() },
                { Backend.CPU() },
            )
        } else {
            Log.i("MwLlm", "litertlm base build: CPU direct (no GPU attempt)")
            listOf({ Backend.CPU() })
        }
        var last: Exception? = null
        for (mk in backends) {
            try {
                val e = Engine(
                    EngineConfig(
                        modelPath,
                        mk(),
                        maxNumTokens = maxTokens,
                        cacheDir = cacheDirPath,
                    ),
                )
                e.initialize()
                Log.i("MwLlm", "litertlm engine initialized")
                return e
            } catch (ex: Exception) {
                Log.w("MwLlm", "litertlm backend init failed, trying next: ${ex.message}")
                last = ex
            }
        }
        // After any failed attempt last is non-null, so the caller sees the last backend's own
        // exception.
        throw last ?: IllegalStateException("litertlm init failed for $modelPath")
    }

    /** One stateless conversation; returns the concatenated text parts of the reply. */
    private fun runOnce(eng: Engine, system: String, transcript: String, thinkingBudget: Int?): String {
        // A null, zero or negative budget leaves thinking disabled.
        val thinking = if (thinkingBudget != null && thinkingBudget > 0)
            ThinkingConfig(enableThinking = true, thinkingTokenBudget = thinkingBudget) else null
        val conv = eng.createConversation(
            ConversationConfig(
                systemInstruction = Contents.of(system),
                samplerConfig = SamplerConfig(64, 0.95, 1.0, 0),
                thinkingConfig = thinking,
            ),
        )
        Log.i("MwLlm", "litertlm conversation created")
        try {
            val reply = conv.sendMessage(Contents.of(transcript))
            Log.i("MwLlm", "litertlm sendMessage returned")
            // Only Content.Text parts are kept, joined with no separator. A reply without text
            // parts yields "".
            return reply.contents.contents.filterIsInstance<Content.Text>().joinToString("") { it.text }
        } finally {
            // Per-call only: the engine is owned by generate()'s keep-warm policy.
            try { conv.close() } catch (_: Exception) {}
        }
    }
}
