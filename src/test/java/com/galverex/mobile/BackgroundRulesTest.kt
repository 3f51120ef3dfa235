/*
 * Pins the pure decision rules behind model downloads, boot start retries, UI guards and
 * notification preferences, with no Android runtime. Each assertion feeds one boundary or odd
 * input to a helper object and checks what it returns.
 */
package com.galverex.mobile

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the downloads, the sync service and the boot start rest on. */
class BackgroundRulesTest {
    /**
     * Shares only its simple name and its IllegalStateException parent with the platform
     * exception, so these checks run without that platform class.
     */
    private class ForegroundServiceStartNotAllowedException : IllegalStateException("denied")

    @Test
    fun downloadSchedule() {
        val s = ModelDownloadSchedule
        /**
         * The id is lowercased and its space becomes a hyphen; kindIdFromWorkName reverses this,
         * but gives null for the tts kind and for an empty id.
         */
        assertEquals("mw-dl-llm-my-model", s.workNameFor("llm", "My Model"))
        assertEquals("llm" to "my-model", s.kindIdFromWorkName("mw-dl-llm-my-model"))
        assertNull(s.kindIdFromWorkName("mw-dl-tts-x"))
        assertNull(s.kindIdFromWorkName("mw-dl-stt-"))
        assertTrue(s.notifIdFor("anything") in 1000..8999)
        /**
         * Delays are clamped: a negative attempt gives 10 s, attempt 6 gives 640 000 ms, which is
         * 10 000 doubled six times, and a huge attempt stops at 15 min.
         */
        assertEquals(10_000L, s.backoffDelayMs(-3))
        assertEquals(640_000L, s.backoffDelayMs(6))
        assertEquals(900_000L, s.backoffDelayMs(Int.MAX_VALUE))
        assertFalse(s.shouldGiveUp(3))
        assertTrue(s.shouldGiveUp(4))
        /**
         * A part file belongs to the asset when its suffix equals the id; an empty id accepts any
         * suffix.
         */
        assertTrue(s.isOwnLlmPart("x.task.part.a", "x.task", "a"))
        assertFalse(s.isOwnLlmPart("x.task.part.b", "x.task", "a"))
        assertTrue(s.isOwnLlmPart("x.task.part.b", "x.task", ""))
        /**
         * 999 of 1000 gives 99, not a rounded 100; an unknown total gives no percent.
         */
        assertEquals(99, s.progressPercent(999, 1000))
        assertNull(s.progressPercent(1, null))
        assertEquals(ModelDownloadSchedule.WorkRowAction.TRACK, s.actionForWorkState("BLOCKED"))
        assertEquals(ModelDownloadSchedule.WorkRowAction.CLEARED, s.actionForWorkState("weird"))
        assertEquals(ModelDownloadSchedule.TARGET_LLM, s.targetForKind("llm"))
        assertEquals(ModelDownloadSchedule.TARGET_STT, s.targetForKind(null))
    }

    @Test
    fun bootPolicyAndRetries() {
        assertTrue(BootPolicy.isFgsDenied(RuntimeException(ForegroundServiceStartNotAllowedException())))
        // A denial is retried only while the attempt is below the cap, and another error is not
        // retried even at attempt 0.
        assertTrue(BootPolicy.shouldRetryBootStart(ForegroundServiceStartNotAllowedException(), 3, 4))
        assertFalse(BootPolicy.shouldRetryBootStart(ForegroundServiceStartNotAllowedException(), 4, 4))
        assertFalse(BootPolicy.shouldRetryBootStart(IllegalStateException("other"), 0, 4))
        assertTrue(HardeningGuards.isKeystoreLocked(Exception(java.security.UnrecoverableKeyException())))
        // The next attempt exists only below the cap and for a nonnegative current attempt.
        assertEquals(3, BootPolicy.nextBootRetryAttempt(2, 3))
        assertNull(BootPolicy.nextBootRetryAttempt(3, 3))
        assertNull(BootPolicy.nextBootRetryAttempt(-1, 3))
        assertTrue(BootPolicy.directStartAllowedAtBoot(30))
        assertFalse(BootPolicy.directStartAllowedAtBoot(31))
        assertFalse(BootPolicy.shouldPromoteOnForeground(true, true, true, running = true))
        assertNull(BootPolicy.bootPendingCopy(true, false, true, 1, 4))
        // Retry delays rise from 15 s to 60 s to 4 min and reach the 15 min cap by attempt 9.
        assertEquals(15_000L, BootReceiver.nextRetryDelayMs(0))
        assertEquals(60_000L, BootReceiver.nextRetryDelayMs(1))
        assertEquals(240_000L, BootReceiver.nextRetryDelayMs(3))
        assertEquals(900_000L, BootReceiver.nextRetryDelayMs(9))
        assertTrue(BootReceiver.handlesAction(BootReceiver.ACTION_RETRY))
        assertFalse(BootReceiver.handlesAction("android.intent.action.SCREEN_ON"))
    }

    @Test
    fun guardsAndNotificationPrefs() {
        assertFalse(HardeningGuards.shouldAnnounceError("x", "x"))
        assertFalse(HardeningGuards.shouldAnnounceError("", "x"))
        assertEquals(20f, HardeningGuards.barHalfHeight(100f, 0.5f, 2f))
        assertEquals(14f, HardeningGuards.barHalfHeight(30f, 0.5f, 2f))
        // A bar of height 1 gives 0 rather than a negative half height.
        assertEquals(0f, HardeningGuards.barHalfHeight(1f, 1f, 2f))
        // An explicit IME state wins; null falls back to the second argument.
        assertTrue(HardeningGuards.resolveImeActive(null, true))
        assertFalse(HardeningGuards.resolveImeActive(false, true))
        val a = Any()
        assertTrue(HardeningGuards.pillEndActionApplies(a, a))
        assertFalse(HardeningGuards.pillEndActionApplies<Any>(null, null))

        // Missing input gives the defaults, and each key changes only its own field.
        assertEquals(NotifPolicy.FloatPrefs(), NotifPolicy.floatPrefs(null))
        assertEquals(NotifPolicy.FloatPrefs(idleOngoing = false), NotifPolicy.floatPrefs(mapOf(NotifPolicy.KEY_IDLE_ONGOING to false)))
        assertEquals(NotifPolicy.SyncPrefs(showProgress = false), NotifPolicy.syncPrefsJson(JSONObject().put(NotifPolicy.KEY_SYNC_PROGRESS, false)))
        assertEquals(NotifPolicy.FloatPrefs(recOngoing = false), NotifPolicy.floatPrefsJson(JSONObject().put(NotifPolicy.KEY_REC_ONGOING, false)))
    }
}
