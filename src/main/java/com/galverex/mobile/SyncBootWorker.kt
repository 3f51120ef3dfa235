package com.galverex.mobile

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/**
 * Retry worker: re-attempts the boot-time start on the backoff schedule. Capped at 4 attempts
 * so a persistent error does not loop forever; once the budget is exhausted the boot-pending
 * flag is cleared and the chain fails.
 */
class SyncBootWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    companion object { const val KEY_ATTEMPT = "boot_attempt" }

    override suspend fun doWork(): Result {
        // Work enqueued without attempt data counts as attempt 0.
        val attempt = inputData.getInt(KEY_ATTEMPT, 0)
        if (attempt >= BootReceiver.MAX_RETRIES) {
            // Budget exhausted: clear the pending flag and stop rescheduling.
            // Result.failure() marks this chain terminal.
            try { BootReceiver.clearSyncBootPending(applicationContext) } catch (_: Exception) {}
            return Result.failure()
        }
        return try {
            BootReceiver.runBootAttempt(applicationContext, attempt, false)
            Result.success()
        } catch (e: Exception) {
            // A retry is a new work request carrying attempt+1. The cap is therefore enforced
            // by the check above, not by WorkManager's own retry.
            if (BootPolicy.shouldRetryBootStart(e, attempt, BootReceiver.MAX_RETRIES)) {
                try { BootReceiver.scheduleRetry(applicationContext, attempt + 1) } catch (_: Exception) {}
                Result.success()  // this Work finished; the next retry is a fresh enqueue
            } else Result.failure()
        }
    }
}
