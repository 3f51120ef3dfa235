package com.galverex.mobile

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf

import java.util.concurrent.TimeUnit

/**
 * Boot/retry + unlock reconciler: auto-start Sync/Float when user wants them.
 *
 * Background start-ability rules:
 * - When [BootPolicy.directStartAllowedAtBoot] disallows it, a plain BOOT_COMPLETED
 *   does not start Sync directly: the start is DEFERRED to a retry/promote path.
 * - USER_UNLOCKED, MY_PACKAGE_REPLACED and retry broadcasts start directly.
 *
 * This receiver only inspects the Sync `enabled` + `start_on_boot` settings flags
 * and the float preference + overlay permission.
 *
 * Failures at boot (e.g. a locked Keystore or a denied foreground-service start)
 * schedule a bounded retry instead of crashing.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        val action = intent.action
        // Other actions are ignored. A broadcast without the extra runs as attempt 0.
        if (!handlesAction(action)) return
        runBootAttempt(
            ctx,
            intent.getIntExtra(EXTRA_ATTEMPT, 0),
            action == Intent.ACTION_BOOT_COMPLETED,
        )
    }

    companion object {
        /** WorkManager unique work name for boot retries. */
        private const val BOOT_WORK_NAME = "mw-sync-boot-retry"

        /** Delay used for the first retry (attempt 0). */
        private const val BOOT_FAST_RETRY_MS = 15_000L

        /** Maximum number of boot-start retry attempts. */
        const val MAX_RETRIES = 4

        const val ACTION_RETRY = "com.galverex.mobile.sync.BOOT_RETRY"
        const val EXTRA_ATTEMPT = "attempt"
        private const val RETRY_REQ_CODE = 900

        /** Persisted marker for a deferred Sync boot-start. */
        private const val PENDING_PREFS = "mw_boot"
        private const val KEY_PENDING = "sync_boot_pending"
        private const val KEY_PENDING_ATTEMPT = "sync_boot_attempt"

        /** Mark a deferred Sync boot-start together with the attempt to resume from. */
        internal fun markSyncBootPending(ctx: Context, attempt: Int) {
            try {
                ctx.applicationContext.getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_PENDING, true)
                    .putInt(KEY_PENDING_ATTEMPT, attempt)
                    .apply()
            } catch (_: Exception) {
                // Best-effort.
            }
        }

        /** Clear the deferred-boot marker. */
        internal fun clearSyncBootPending(ctx: Context) {
            try {
                ctx.applicationContext.getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_PENDING, false)
                    .apply()
            } catch (_: Exception) {
                // Best-effort.
            }
        }

        /** True while a Sync boot-start is marked as deferred. */
        internal fun isSyncBootPending(ctx: Context): Boolean = try {
            ctx.applicationContext.getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_PENDING, false)
        } catch (_: Exception) {
            // An unreadable store reads as "not pending".
            false
        }

        /** The attempt number stored with the deferred Sync boot-start marker. */
        internal fun pendingAttempt(ctx: Context): Int = try {
            ctx.applicationContext.getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE)
                .getInt(KEY_PENDING_ATTEMPT, 0)
        } catch (_: Exception) {
            // An unreadable store resumes from attempt 0.
            0
        }

        /**
         * Settings gate + direct start for a boot/retry attempt; the policy is
         * [BootPolicy.shouldStartSync]. A plain BOOT_COMPLETED on an API level where
         * [BootPolicy.directStartAllowedAtBoot] is false is deferred instead of started.
         */
        internal fun runBootAttempt(ctx: Context, attempt: Int, isBootCompleted: Boolean) {
            val app = ctx.applicationContext
            try {
                val settings = CoreBridge.getSettings().getOrThrow()
                val sync = settings.optJSONObject("sync")
                // A missing "sync" object counts as off, but a present object missing either key
                // counts as on, so the two defaults differ on purpose.
                val enabled = sync?.optBoolean("enabled", true) ?: false
                val startOnBoot = sync?.optBoolean("start_on_boot", true) ?: false
                if (BootPolicy.shouldStartSync(enabled, startOnBoot)) {
                    if (isBootCompleted && !BootPolicy.directStartAllowedAtBoot(Build.VERSION.SDK_INT)) {
                        // Direct start is not allowed at boot on this API level;
                        // defer to the retry/promote path instead.
                        android.util.Log.i(
                            "MwSync",
                            "boot sync deferred to retry/promote (api=${Build.VERSION.SDK_INT})",
                        )
                        // The deferred path always restarts the count at 0, whatever attempt
                        // arrived, so a deferred boot gets the full retry budget and the 15 s
                        // first delay.
                        markSyncBootPending(app, 0)
                        scheduleRetry(app, 0)
                        // This must come after scheduleRetry. Both use the same unique work name
                        // with REPLACE, so the expedited request replaces the delayed one just
                        // enqueued. In the other order, only the delayed request would survive.
                        enqueueBootWork(app, 0, expedited = true)
                    } else {
                        try {
                            SyncService.start(app, attempt)
                        } catch (e: Exception) {
                            android.util.Log.w(
                                "MwSync",
                                "boot sync start failed (attempt=$attempt fgsDenied=${BootPolicy.isFgsDenied(e)}): ${e.message}",
                            )
                            if (BootPolicy.shouldRetryBootStart(e, attempt, MAX_RETRIES)) {
                                // The stored attempt is the next one, so a later resume continues
                                // the count rather than restarting it.
                                markSyncBootPending(ctx, attempt + 1)
                                scheduleRetry(ctx, attempt + 1)
                            }
                        }
                    }
                }
                val floatEnabled = settings.optJSONObject("preferences")
                    ?.optBoolean("float_enabled", false) ?: false
                // A failing permission check is treated as no overlay permission, so Float is not
                // started.
                val canOverlay = try { Settings.canDrawOverlays(app) } catch (_: Exception) { false }
                if (BootPolicy.shouldStartFloat(floatEnabled, canOverlay)) {
                    try {
                        OverlayService.start(app)
                    } catch (e: Exception) {
                        android.util.Log.w(
                            "MwSync",
                            "boot float start failed (attempt=$attempt fgsDenied=${BootPolicy.isFgsDenied(e)}): ${e.message}",
                        )
                        if (BootPolicy.shouldRetryBootStart(e, attempt, MAX_RETRIES)) {
                            // A float failure does not set the Sync pending marker. The retry
                            // reruns the whole attempt, Sync included.
                            scheduleRetry(ctx, attempt + 1)
                        }
                    }
                }
            } catch (e: Exception) {
                android.util.Log.w(
                    "MwSync",
                    "boot start deferred (attempt=$attempt locked=${isKeystoreLocked(e)}): ${e.message}",
                )
                // Bounded retry with backoff; see [nextRetryDelayMs].
                if (HardeningGuards.bootAttemptWithinLimit(attempt, MAX_RETRIES)) {
                    markSyncBootPending(ctx, attempt + 1)
                    scheduleRetry(ctx, attempt + 1)
                }
            }
        }

        /**
         * Central retry fan-in for all boot contexts: schedules the next attempt
         * both as delayed unique WorkManager work and as an AlarmManager broadcast
         * back to this receiver.
         */
        internal fun scheduleRetry(ctx: Context, nextAttempt: Int) {
            enqueueBootWork(
                ctx,
                nextAttempt,
                expedited = false,
            )
            try {
                // With no AlarmManager, only the WorkManager request carries the retry.
                val am = ctx.getSystemService(AlarmManager::class.java) ?: return
                val pending = PendingIntent.getBroadcast(
                    ctx.applicationContext, RETRY_REQ_CODE + nextAttempt,
                    Intent(ctx.applicationContext, BootReceiver::class.java)
                        .setAction(ACTION_RETRY)
                        .putExtra(EXTRA_ATTEMPT, nextAttempt),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                // This still fires in Doze but is inexact. Together with the work request, the
                // same attempt can arrive twice.
                am.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + nextRetryDelayMs(nextAttempt),
                    pending,
                )
            } catch (_: Exception) {
                // Best-effort scheduling; OK to drop at this point.
            }
        }

        /**
         * Enqueue deferred boot/retry/promotion work: expedited work runs as soon as
         * possible, otherwise it is delayed by [nextRetryDelayMs].
         * Data stores only an integer attempt counter.
         */
        internal fun enqueueBootWork(
            ctx: Context,
            nextAttempt: Int,
            expedited: Boolean,
        ) {
            try {
                val request = OneTimeWorkRequestBuilder<SyncBootWorker>()
                    .setInputData(workDataOf(SyncBootWorker.KEY_ATTEMPT to nextAttempt))
                    .apply {
                        if (expedited) {
                            // When expedited quota is exhausted, this runs as ordinary work
                            // instead of being rejected.
                            setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                        } else {
                            setInitialDelay(nextRetryDelayMs(nextAttempt), TimeUnit.MILLISECONDS)
                        }
                    }
                    .build()
                // REPLACE keeps at most one pending boot request. The newest attempt number wins,
                // and an earlier queued attempt is cancelled.
                WorkManager.getInstance(ctx.applicationContext).enqueueUniqueWork(
                    BOOT_WORK_NAME,
                    ExistingWorkPolicy.REPLACE,
                    request,
                )
            } catch (_: Exception) {
                // Best-effort: retry scheduling must never crash boot handling.
            }
        }

        /** Retry/receiver actions accepted by this single entrypoint. */
        fun handlesAction(action: String?): Boolean = when (action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_USER_UNLOCKED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            ACTION_RETRY -> true
            else -> false
        }

        /**
         * Attempt 0 waits [BOOT_FAST_RETRY_MS]; later attempts delegate to
         * [HardeningGuards.bootRetryDelayMs].
         */
        fun nextRetryDelayMs(retryNumber: Int): Long =
            if (retryNumber <= 0) BOOT_FAST_RETRY_MS else HardeningGuards.bootRetryDelayMs(retryNumber)

        /** True when a failure looks like the Android Keystore is still locked. */
        fun isKeystoreLocked(e: Throwable): Boolean = HardeningGuards.isKeystoreLocked(e)
    }
}
