/*
 * Checks the floating mic's rules without a device. A Dictation is wired to recording fakes and
 * driven through press, lock, cancel, stale and failing sequences, and pure helpers for paste
 * text, clipboard handling, placement, bubble state and the unified notification are called with
 * fixed numbers. Each Dictation case builds a fresh Run, whose lambdas append listener callbacks
 * and core cancels to one events list, so assertions compare the exact order. Background work goes
 * to the Run's single-thread executor, and settle must run before events are read.
 */
package com.galverex.mobile

import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the floating mic rests on. */
class FloatRulesTest {
    /**
     * Fakes around one Dictation. mode is fixed per run. startCapture counts starts and keeps the
     * PCM callback. Server transcription returns transcript() tagged "server". When local is set,
     * local transcription returns it with the PCM size, so local "hi" with 4 samples gives
     * "hi(4)", and localPostProcess upper-cases that to "HI(4)". With local null it yields null.
     */
    private class Run(mode: String, transcript: () -> String = { "server text" }, local: String? = null) {
        // Listener states are written by name, with "+lock" appended when toggled is true.
        val events = mutableListOf<String>()
        var captures = 0
        var stops = 0
        // Stays null until startCapture runs. Tests call it to push samples into the recording.
        var feed: ((ShortArray, Int) -> Unit)? = null
        // settle depends on this executor having a single thread.
        val workers = Executors.newSingleThreadExecutor()
        val d = Dictation(
            mode = { mode },
            startCapture = { onPcm, _, _ ->
                captures++
                feed = onPcm
                object : Dictation.Capture { override fun stop() { stops++ } }
            },
            finishTranscription = { transcript() to "server" },
            cancelTranscription = { events += "core-cancel" },
            pushPcm = { _, _ -> },
            localTranscribe = { pcm -> local?.let { "$it(${pcm.size})" to "local" } },
            localPostProcess = { it.uppercase() },
            log = {},
            workers = workers,
        ).apply {
            // Set through apply after construction. Every callback appends to events, so the list
            // keeps callback order.
            listener = object : Dictation.Listener {
                override fun onState(s: Dictation.State, toggled: Boolean) { events += "$s${if (toggled) "+lock" else ""}" }
                override fun onResult(text: String) { events += "result:$text" }
                override fun onError(msg: String) { events += "error:$msg" }
            }
        }

        // Waits up to five seconds for an empty task. On one thread it can only run after every
        // job queued before it, and get throws if that takes longer.
        fun settle() { workers.submit {}.get(5, TimeUnit.SECONDS) }
    }

    @Test
    fun dictationPressLockCancelAndStaleResults() {
        // Push mode: press, four samples, release. The result HI(4) shows that the 4 samples
        // reached localTranscribe and went through localPostProcess. One capture and one stop show
        // the mic is opened and closed once.
        val push = Run("Push", local = "hi")
        push.d.pressDown(); push.feed!!(ShortArray(4) { 100 }, 4); push.d.pressUp(); push.settle()
        assertEquals(listOf("RECORDING", "WORKING", "result:HI(4)", "IDLE"), push.events)
        assertEquals(1 to 1, push.captures to push.stops)

        // Tap mode: one press and release leaves the mic recording.
        val tap = Run("Tap")
        tap.d.pressDown(); tap.d.pressUp()
        assertEquals(Dictation.State.RECORDING, tap.d.current)
        tap.d.pressDown(); tap.d.pressUp(); tap.settle()
        // A toggled RECORDING comes before WORKING. With no local text, the result is the server
        // transcript.
        assertEquals(listOf("RECORDING", "RECORDING+lock", "WORKING", "result:server text", "IDLE"), tap.events)

        // Smart mode: locking during a hold keeps recording after release.
        val held = Run("Smart")
        held.d.pressDown(); held.d.lockRecording(); held.d.pressUp()
        assertEquals("a locked hold keeps recording on release", Dictation.State.RECORDING, held.d.current)
        held.d.cancel()
        // Cancel reports IDLE before calling cancelTranscription, and no WORKING or result is
        // emitted.
        assertEquals(listOf("RECORDING", "RECORDING+lock", "IDLE", "core-cancel"), held.events)

        val gate = CountDownLatch(1)
        // The transcript blocks on gate, so transcription is still running when cancel arrives.
        // The 50 ms sleep gives the worker time to enter it.
        val stale = Run("Push", transcript = { gate.await(); "late" })
        stale.d.pressDown(); stale.d.pressUp()
        Thread.sleep(50)
        stale.d.cancel()
        gate.countDown(); stale.settle()
        // After the gate opens and the worker drains, the cancelled session's late text must not
        // be delivered.
        assertFalse(stale.events.any { it.startsWith("result") })

        // A transcript of one space counts as silence and is reported as an error, not a result.
        val silent = Run("Push", transcript = { " " })
        silent.d.pressDown(); silent.d.pressUp(); silent.settle()
        assertTrue("error:silence" in silent.events)
        // The server throws and there is no local text, so the error has to start with the
        // on-device message.
        val failing = Run("Push", transcript = { throw IllegalStateException("no server STT configured") })
        failing.d.pressDown(); failing.d.pressUp(); failing.settle()
        assertTrue(failing.events.any { it.startsWith("error:On-device found nothing") })
        // Push gives 0. Smart with false gives 100, which matches 150 minus 50. Smart with true
        // gives null.
        assertEquals(0L, holdControlsDelayMs("Push", false, 10, 150))
        assertEquals(100L, holdControlsDelayMs("Smart", false, 50, 150))
        assertNull(holdControlsDelayMs("Smart", true, 50, 150))
    }

    @Test
    fun commitTextRules() {
        // A space is put before the insert after "hello" at its end and for a negative cursor on
        // "a". None is added after "hi." or at index 2 inside "hello".
        assertEquals(" world", GalveRexAccessibility.pasteInsert("hello", 5, 5, "world"))
        assertEquals("ok", GalveRexAccessibility.pasteInsert("hi.", 3, 3, "ok"))
        assertEquals("mid", GalveRexAccessibility.pasteInsert("hello", 2, 2, "mid"))
        assertEquals(" x", GalveRexAccessibility.pasteInsert("a", -1, -1, "x"))
        // Text equal to the hint counts as empty, but text that is only a prefix of the hint is
        // kept.
        assertEquals("", GalveRexAccessibility.withoutHint("Type here", "Type here"))
        assertEquals("Type", GalveRexAccessibility.withoutHint("Type", "Type here"))

        val log = mutableListOf<String>()
        // Each callback logs into log in call order. The prior clip is fixed per call, and paste
        // decides success.
        fun clip(prior: String?, paste: () -> Boolean) = GalveRexAccessibility.withTranscriptionClip(
            { prior }, { it.length }, { log += "publish" }, paste, { log += "restore:$it" }, { log += "clear" })
        // With a prior clip, it is restored after the paste.
        assertTrue(clip("mine") { true })
        assertEquals(listOf("publish", "restore:mine"), log)
        log.clear()
        // With no prior clip, the clipboard is cleared.
        assertTrue(clip(null) { true })
        assertEquals(listOf("publish", "clear"), log)
        log.clear()
        // A throwing paste makes the call return false.
        assertFalse(clip("mine") { throw IllegalStateException() })
        assertEquals("a failed paste leaves no transcription on the clipboard", listOf("publish", "clear"), log)
    }

    @Test
    fun placementRules() {
        assertEquals(50, moveHintX(100, 100, 0, 300))
        assertEquals(0, moveHintX(10, 200, 0, 150))
        assertEquals(120, moveHintY(50, 54, 40, 16, 800))
        assertEquals(0, moveHintY(10, 54, 40, 16, 100))
        assertEquals(63, vizBarsContentWidthDp())
        assertEquals(22.5f, vizBarsSideMarginDp())
        assertEquals(172, togglePillWidthDp())
        assertEquals(8, touchExpandPx(32, 48))
        // The amount works as an inset: 2 shrinks 0..10 to 2..8, and -8 grows 0..32 to -8..40.
        // touchExpandPx(32, 48) gives 8, half of 48 minus 32.
        assertEquals(HitRect(2, 2, 8, 8), expandHitRect(HitRect(0, 0, 10, 10), 2))
        assertEquals(HitRect(-8, -8, 40, 40), expandHitRect(HitRect(0, 0, 32, 32), -8))
        assertTrue(floatTeardownPlan(true).recomposeSync)
        // Short-clip errors stay silent, while permission errors are surfaced.
        assertFalse(shouldSurfaceError("too short"))
        assertTrue(shouldSurfaceError("mic permission denied"))

        assertTrue(FloatState.shouldShowBubble(true, false, true, hasTextFocus = true))
        // The second flag set to true hides the bubble. followKeyboard hides it even when a text
        // field has focus.
        assertFalse(FloatState.shouldShowBubble(true, true, true, hasTextFocus = true))
        assertFalse(FloatState.shouldShowBubble(true, false, true, hasTextFocus = true, followKeyboard = true))
        // 50 on 0..100 snaps to 100 and 49 snaps to 0, so the midpoint goes to the far edge.
        assertEquals(100, FloatState.snapToEdge(50, 0, 100))
        assertEquals(0, FloatState.snapToEdge(49, 0, 100))
        // An x of 500 and a y of -5 come back as 100 and 0.
        assertEquals(100 to 0, FloatState.clampBubble(500, -5, 100, 0, 40, 10))
        // A travel of 20, past 8, still does not arm a move off the handle.
        assertFalse(FloatState.shouldArmMove(20f, 8f, onHandle = false))
        // At 15, between the capture radius 10 and the release radius 20, the result keeps the
        // previous captured flag.
        assertTrue(FloatState.magnetCaptured(15f, captured = true, captureRadius = 10f, releaseRadius = 20f))
        assertFalse(FloatState.magnetCaptured(15f, captured = false, captureRadius = 10f, releaseRadius = 20f))
        assertTrue(FloatState.holdCancelArmed(FloatState.holdCancelTravel(60f, 48f), 48f))
        assertEquals(FloatState.StopAction.CANCEL, FloatState.stopAction(Dictation.State.WORKING))
        assertEquals(0.6f, FloatState.micChrome(Dictation.State.WORKING).alpha)
        assertEquals(36, FloatState.vizPillYOffset(20, 12, 16))
    }

    /**
     * forUnified returns null when the first flag is false. Otherwise the chrome follows the
     * dictation state, and both sync flags set while idle switch it to SYNCING.
     */
    @Test
    fun unifiedCard() {
        val f = NotifPolicy.FloatPrefs()
        val s = NotifPolicy.SyncPrefs()
        assertNull(NotifPolicy.forUnified(false, Dictation.State.RECORDING, f, false, false, s))
        val rec = NotifPolicy.forUnified(true, Dictation.State.RECORDING, NotifPolicy.FloatPrefs(recOngoing = false), true, true, s)!!
        // recOngoing = false leaves the recording card not ongoing, and the other two flags are
        // false as well.
        assertEquals(NotifPolicy.UnifiedSpec(NotifPolicy.UnifiedChrome.FLOAT_RECORDING, false, false, false), rec)
        assertEquals(NotifPolicy.UnifiedChrome.SYNCING, NotifPolicy.forUnified(true, Dictation.State.IDLE, f, true, true, s)!!.chrome)
        val work = NotifPolicy.forUnified(true, Dictation.State.WORKING, NotifPolicy.FloatPrefs(workProgress = false), false, false, s)!!
        // workProgress = false hides progress while the working card stays ongoing.
        assertEquals(true to false, work.ongoing to work.showProgress)
        assertEquals(NotifPolicy.UnifiedChrome.FLOAT_IDLE, NotifPolicy.forUnified(true, Dictation.State.IDLE, f, false, false, s)!!.chrome)
    }
}
