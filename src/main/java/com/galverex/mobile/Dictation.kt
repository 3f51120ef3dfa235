package com.galverex.mobile

import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Dictation state machine with the capture and transcription seams injected.
 * Gestures: Hold = push-to-talk; Tap = fixed tap-tap toggle; Smart = hybrid
 * (a quick tap starts a hands-free toggle, tap-hold is push-to-talk).
 */
class Dictation(
    private val smartTapMs: () -> Long = { 150 },
    private val mode: () -> String = { "Smart" },
    // Hold this long after key-up before stopping capture, so the user's
    // trailing speech isn't clipped. Returns ms (clamped 0..2000).
    private val releaseDelayMs: () -> Long = { 0L },
    private val startCapture: ((ShortArray, Int) -> Unit, (String) -> Unit, (Float) -> Unit) -> Capture? =
        { onPcm, onError, onLevel ->
            val a = AudioCapture(onPcm = onPcm, onError = onError, onLevel = onLevel)
            if (a.start()) object : Capture { override fun stop() = a.stop() } else null
        },
    private val finishTranscription: () -> Pair<String, String?> = { CoreBridge.finishUtterance() },
    private val cancelTranscription: () -> Unit = { CoreBridge.cancelUtterance() },
    private val pushPcm: (ShortArray, Int) -> Unit = { b, n -> CoreBridge.pushPcm(b, n) },
    // Optional on-device decode, tried first on the captured PCM. A null
    // result (or a throwing engine) falls back to finishTranscription.
    private val localTranscribe: (ShortArray) -> Pair<String, String?>? = { null },
    // Edit applied to a local result only, before it is used.
    private val localPostProcess: (String) -> String = { t -> LocalStt.postProcessLocal(t) },
    // Releases the on-device engine handle; called from shutdown().
    private val releaseLocal: () -> Unit = {},
    private val log: (String) -> Unit = { Log.i("MwDict", it) },
    private val workers: ExecutorService = Executors.newSingleThreadExecutor(),
) {
    interface Capture { fun stop() }

    interface Listener {
        fun onState(s: State, toggled: Boolean)
        fun onResult(text: String)
        fun onError(msg: String)
    }

    enum class State { IDLE, RECORDING, WORKING }

    var listener: Listener? = null
    // Live input level forwarded from capture.
    var onLevel: ((Float) -> Unit)? = null

    var current = State.IDLE
        private set
    private var locked = false

    // Max capture level across the live utterance, logged on finish.
    private var maxPeak = 0f
    private var secondDown = false
    private var downAt = 0L
    // Lifecycle generation, bumped by pressDown()/cancel()/shutdown(). The finish
    // background task snapshots it at execute() time and re-checks after slow work
    // (mic stop + transcription) so a result that lands after a cancel/destroy
    // never reaches the listener.
    private val session = AtomicInteger(0)

    // Sole mutator of [current]: emits the transition to the listener.
    private fun set(s: State) { current = s; listener?.onState(s, locked) }

    // Delay in ms before the hold controls reveal, or null when not recording
    // or when no reveal applies.
    fun holdControlsDelayMs(): Long? =
        if (current != State.RECORDING) null
        else holdControlsDelayMs(try { mode() } catch (_: Exception) { "Smart" }, locked,
            System.currentTimeMillis() - downAt, smartTapMs())

    fun lockRecording() {
        if (current == State.RECORDING && !locked) {
            locked = true; secondDown = false
            listener?.onState(current, locked)
        }
    }

    // Local-STT PCM accumulator. Filled in the capture callback and read
    // off-main in finish() after capture.stop(). Hard-capped at
    // MAX_LOCAL_PCM_SAMPLES so it can never grow without bound.
    private val pcmLock = Any()
    // Initial capacity is 10 s at 16 kHz (160,000 samples), never more than the cap.
    private var pcmBuf = ShortArray(minOf(16_000 * 10, MAX_LOCAL_PCM_SAMPLES))
    private var pcmSize = 0
    @Volatile private var pcmOverflowed = false
    @Volatile private var capture: Capture? = null

    fun pressDown() {
        when (current) {
            State.IDLE -> {
                val started = startCapture(
                    { buf, n ->
                        // Copy first so all work below reads a stable `own`,
                        // never the live capture buffer.
                        val own = buf.copyOf(n)
                        // Local accumulation: grows by doubling up to the cap;
                        // overflow drops the tail and marks `pcmOverflowed` so
                        // finish() falls back to server STT.
                        synchronized(pcmLock) {
                            // Clamped at zero so a full buffer yields keep = 0 rather than a
                            // negative copy length.
                            val allowed = (MAX_LOCAL_PCM_SAMPLES - pcmSize).coerceAtLeast(0)
                            val keep = minOf(n, allowed)
                            if (pcmSize + keep > pcmBuf.size) {
                                // Growth doubles from the initial 160,000 samples to 320,000 and
                                // 640,000, then clamps to the 960,000 cap instead of doubling
                                // again.
                                pcmBuf = pcmBuf.copyOf(
                                    maxOf(pcmBuf.size * 2, pcmSize + keep)
                                        .coerceAtMost(MAX_LOCAL_PCM_SAMPLES)
                                )
                            }
                            if (keep > 0) {
                                System.arraycopy(own, 0, pcmBuf, pcmSize, keep)
                                pcmSize += keep
                            }
                            // The flag is reset only when capture starts, so this logs at most
                            // once per utterance.
                            if (keep < n && !pcmOverflowed) {
                                pcmOverflowed = true
                                log("local PCM capped at 60s, overflow falls back to server")
                            }
                        }
                        // Server streaming path: best-effort, must never touch the
                        // recording state machine.
                        try {
                            pushPcm(own, n)
                        } catch (_: Exception) {
                        }
                    },
                    { msg ->
                        // Capture-thread death: surface once and fully bail.
                        listener?.onError(msg)
                        hardStop()
                    },
                    { level -> if (level > maxPeak) maxPeak = level; onLevel?.invoke(level) },
                )
                if (started == null) {
                    // Capture failed to start: no state change.
                    return
                }
                // Bumping the generation before taking the new capture makes any finish task still
                // running from an earlier, cancelled utterance drop its result instead of
                // reporting into this one.
                session.incrementAndGet()
                capture = started
                locked = false; downAt = System.currentTimeMillis()
                maxPeak = 0f
                // Reset under the lock because the capture thread appends to the same buffer.
                synchronized(pcmLock) { pcmSize = 0; pcmOverflowed = false }
                set(State.RECORDING)
            }
            State.RECORDING -> {
                // While hands-free-locked, a second press arms a finish on its
                // key-up.
                if (locked) { secondDown = true; downAt = System.currentTimeMillis() }
            }
            State.WORKING -> { /* ignore */ }
        }
    }

    fun pressUp() {
        if (current != State.RECORDING) return
        // Checked before the locked test: in hands-free mode only the key-up of a second press
        // finishes.
        if (secondDown) { secondDown = false; finish(); return }   // tap-to-finish on 2nd key-up
        if (locked) return
        val m = try { mode() } catch (_: Exception) { "Smart" }
        when {
            m == "Push" -> finish()                               // true push-to-talk
            m == "Tap" -> { locked = true; listener?.onState(current, locked) }   // always tap-tap
            else -> {                                             // Smart: hybrid
                // With smartTapMs = 150, a release at 120 ms locks hands-free; a release at 400 ms
                // finishes as push-to-talk.
                if (System.currentTimeMillis() - downAt < smartTapMs()) { locked = true; listener?.onState(current, locked) }
                else finish()                                     // released after hold = push-to-talk
            }
        }
    }

    // Drop any in-flight cycle without transcribing. Bumps session so a
    // pending finish is discarded.
    fun cancel() {
        if (current == State.IDLE) return
        // Captured before hardStop() so the log shows the state being left rather than IDLE.
        val was = current
        // The session is bumped before hardStop() so a pending finish task sees itself as stale
        // even if it reads state mid-teardown.
        session.incrementAndGet()
        log("cancel ${was}->IDLE session=${session.get()}")
        hardStop()
        try { cancelTranscription() } catch (_: Exception) {}
    }

    // Tears down capture, the on-device engine and the worker.
    fun shutdown() {
        session.incrementAndGet()
        try { capture?.stop() } catch (_: Exception) {}
        capture = null
        // runCatching keeps a failing engine release from skipping the executor shutdown below.
        runCatching { releaseLocal() }
        workers.shutdownNow()
    }

    private fun hardStop() {
        try { capture?.stop() } catch (_: Exception) {}; capture = null
        locked = false; secondDown = false
        set(State.IDLE)
    }

    private fun finish() {
        // Only a RECORDING cycle can finish, so a repeated key-up or double call queues at most
        // one task.
        if (current != State.RECORDING) return
        // Resolve the trailing-speech tail before the state flips, clamped so
        // a bad setting can't stall finish on the background executor.
        val tail = try { releaseDelayMs().coerceIn(0L, 2000L) } catch (_: Exception) { 0L }
        locked = false; secondDown = false
        set(State.WORKING)
        // The generation is read after the switch to WORKING; any later pressDown, cancel or
        // shutdown invalidates this task.
        val gen = session.get()
        log("finish ->WORKING gen=$gen")
        workers.execute {
            // shutdownNow() interrupts this sleep; the exception is swallowed and the generation
            // check below then drops the task, because shutdown() already bumped the session.
            if (tail > 0) try { Thread.sleep(tail) } catch (_: Exception) {}   // keep capturing while the user finishes speaking
            if (gen != session.get()) { log("finish drop stale-tail gen=$gen session=${session.get()}"); return@execute }
            // Capture is re-read here rather than captured at execute() time, and the generation
            // is re-checked, so a cancel during the tail never stops a newer utterance's recorder.
            val cap = capture
            if (cap == null || gen != session.get()) {
                log("finish drop stale-capture gen=$gen session=${session.get()}"); return@execute
            }
            // Stop capture first (blocking recorder stop), off main.
            try { cap.stop() } catch (_: Exception) {}
            capture = null
            val text = try {
                // Snapshot the PCM under the lock; nothing holds the lock
                // over inference.
                val (snap, overflowed) = synchronized(pcmLock) { pcmBuf.copyOf(pcmSize) to pcmOverflowed }
                var local: String? = null
                if (overflowed) {
                    // PCM outgrew the 60 s cap: fall back to server STT for
                    // this utterance.
                    log("local PCM overflowed 60s cap, server fallback")
                } else {
                    try {
                        // A null result, or a null first element, leaves local null and falls
                        // through to server STT.
                        val first = localTranscribe(snap)?.first
                        if (first != null) local = localPostProcess(first)
                    } catch (_: Throwable) {
                    }
                }
                if (local == null) {
                    // Honor generation loss before spending server STT on a
                    // cancelled utterance.
                    if (gen != session.get()) return@execute
                    finishTranscription().first
                } else {
                    local
                }
            } catch (e: Exception) {
                // A failure after cancel or shutdown is logged only; the listener gets neither the
                // error nor an IDLE transition.
                if (gen != session.get()) { log("finish drop stale-error gen=$gen session=${session.get()}"); return@execute }
                listener?.onError(userFacingFinishError(e.message ?: "transcription failed"))
                set(State.IDLE)
                return@execute
            }
            if (gen != session.get()) { log("finish drop stale-result gen=$gen session=${session.get()}"); return@execute }
            log("utterance max peak=%.2f".format(maxPeak))
            log("utterance text len=${text.length} hasListener=${listener != null}")
            // Blank result: report "silence" instead of committing text.
            if (text.isBlank()) {
                log("finish blank gen=$gen: empty state, no commit")
                listener?.onError("silence")
            } else {
                listener?.onResult(text)
            }
            set(State.IDLE)
        }
    }
}

// Turns the no-server failure into an actionable hint; other messages pass
// through unchanged.
fun userFacingFinishError(msg: String): String =
    if (msg.contains("no server STT configured"))
        "On-device found nothing and no server is configured — check the Local entry and its model, or add a server."
    else msg

// Max on-device PCM length in 16-bit samples: 60 s at 16 kHz mono.
const val MAX_LOCAL_PCM_SAMPLES = 16_000 * 60

// When the hold controls should reveal (ms after key-down), or null for none.
// Hold reveals at once; Smart only past the tap-vs-hold boundary.
fun holdControlsDelayMs(mode: String, toggled: Boolean, heldMs: Long, ceilingMs: Long): Long? =
    when {
        toggled || mode == "Tap" -> null                                  // already locked / tap mode
        mode == "Push" -> 0L                                              // Hold (true push-to-talk)
        else -> (ceilingMs - heldMs).coerceAtLeast(0L)                    // Smart: only past the tap-vs-hold boundary
    }
