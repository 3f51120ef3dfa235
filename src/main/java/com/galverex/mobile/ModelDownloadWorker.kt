/*
 * Runs one queued model download as a WorkManager job, taking its kind, model id and label from
 * the input data and deriving a work name, notification id and action target from them. It first
 * tries to go foreground with a zero-progress notification, then hands off to the speech-to-text
 * or LLM download routine by kind. Both routines send byte counts through one progress reporter
 * that updates WorkManager progress and the same notification id, so each update replaces the
 * last. The job ends in a completion notice, a silent stop, a retry, or a failed notice once the
 * schedule says to give up.
 */
package com.galverex.mobile

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ModelDownloadWorker(
    ctx: Context,
    params: WorkerParameters,
) : CoroutineWorker(ctx, params) {

    /**
     * Runs on the IO dispatcher because the downloads block on network and file writes. Missing
     * input strings become empty strings for naming, so even a job with no kind gets a work name
     * and notification id.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val kind = inputData.getString(ModelDownloadSchedule.KEY_KIND)
        val assetId = inputData.getString(ModelDownloadSchedule.KEY_MODEL_ID)
        val label = inputData.getString(ModelDownloadSchedule.KEY_LABEL).orEmpty()
        val workName = ModelDownloadSchedule.workNameFor(kind.orEmpty(), assetId.orEmpty())
        val notifId = ModelDownloadSchedule.notifIdFor(workName)
        val actionTarget = ModelDownloadSchedule.targetForKind(kind)

        ModelDownloadNotifications.ensureChannel(applicationContext)
        // Promote to foreground immediately. When that is disallowed from this context,
        // degrade to a notification-only path.
        try {
            setForegroundAsync(
                foregroundInfo(label.ifBlank { assetId.orEmpty() }, 0L, null, workName, notifId, actionTarget, kind.orEmpty(), assetId.orEmpty())
            ).get()
        } catch (e: Exception) {
            // The exception is swallowed only when the schedule allows degrading; otherwise it
            // leaves doWork before any download starts.
            if (!ModelDownloadSchedule.degradeToNotificationOnly(e)) throw e
        }

        var failure: Exception? = null
        try {
            // A null or unrecognised kind fails at once, with no retry and no failed notification.
            when (kind) {
                ModelDownloadSchedule.KIND_STT -> downloadStt(assetId, label, workName, notifId, actionTarget)
                ModelDownloadSchedule.KIND_LLM -> downloadLlm(label, workName, notifId, actionTarget)
                else -> return@withContext Result.failure()
            }
            // A stop that arrives after the download returned normally still yields failure rather
            // than a completion notice.
            if (isStopped) return@withContext Result.failure()
            ModelDownloadNotifications.notify(
                applicationContext,
                notifId,
                ModelDownloadNotifications.buildComplete(applicationContext, label.ifBlank { assetId.orEmpty() }, actionTarget),
            )
            return@withContext Result.success()
        } catch (e: CancellationException) {
            ModelDownloadNotifications.cancel(applicationContext, notifId)
            throw e
        } catch (e: Exception) {
            // Any other error, including the input checks in the download routines, is kept for
            // the retry decision below.
            failure = e
        }
        // A stop that surfaced as some other exception clears the notification and fails instead
        // of retrying.
        if (isStopped) {
            ModelDownloadNotifications.cancel(applicationContext, notifId)
            return@withContext Result.failure()
        }
        // While shouldGiveUp returns false for the current runAttemptCount the job is retried and
        // the notification left as is. Once it returns true, the error message, or an empty string
        // when there is none, goes into both the failed notice and the output data.
        return@withContext if (ModelDownloadSchedule.shouldGiveUp(runAttemptCount)) {
            ModelDownloadNotifications.notify(
                applicationContext,
                notifId,
                ModelDownloadNotifications.buildFailed(applicationContext, label.ifBlank { assetId.orEmpty() }, failure?.message.orEmpty(), actionTarget),
            )
            Result.failure(workDataOf(ModelDownloadSchedule.OUTPUT_ERROR to (failure?.message.orEmpty())))
        } else {
            Result.retry()
        }
    }

    private suspend fun downloadStt(
        modelId: String?,
        label: String,
        workName: String,
        notifId: Int,
        actionTarget: String,
    ) {
        // A null or unknown id matches no entry and throws, which doWork handles as an ordinary
        // failure subject to retry.
        val model = LocalSttModels.MODELS.firstOrNull { it.id == modelId }
            ?: throw IllegalArgumentException("unknown stt model $modelId")
        LocalSttModels.download(applicationContext.filesDir, model) { received, total ->
            // Cooperative cancel: the CancellationException propagates to doWork, which
            // cancels the notification and rethrows.
            if (isStopped) throw CancellationException("cancelled")
            reportProgress(label.ifBlank { model.name }, received, total, workName, notifId, actionTarget, ModelDownloadSchedule.KIND_STT, model.id)
        }
    }

    private suspend fun downloadLlm(
        label: String,
        workName: String,
        notifId: Int,
        actionTarget: String,
    ) {
        val url = inputData.getString(ModelDownloadSchedule.KEY_URL)
            ?: throw IllegalArgumentException("llm asset lacks url")
        val sha = inputData.getString(ModelDownloadSchedule.KEY_SHA)
            ?: throw IllegalArgumentException("llm asset lacks sha")
        val size = inputData.getLong(ModelDownloadSchedule.KEY_SIZE, 0L)
        val runtime = inputData.getString(ModelDownloadSchedule.KEY_RUNTIME) ?: LocalLlmManager.RUNTIME_MEDIAPIPE
        val id = inputData.getString(ModelDownloadSchedule.KEY_MODEL_ID).orEmpty()
        // The IllegalStateException raised here is not a CancellationException, so it goes through
        // the retry decision rather than being rethrown.
        if (MainActivity.isPlaceholderSha(sha)) throw IllegalStateException("no sha pinned for $id")
        val asset = LocalLlmManager.ModelAsset(
            id = id, url = url, sha256 = sha, sizeBytes = size, runtime = runtime,
        )
        val modelFile = MainActivity.llmTaskFileFor(applicationContext.filesDir, asset)
        LocalLlmManager.downloadModel(asset, modelFile) { received, total ->
            if (isStopped) throw CancellationException("cancelled")
            reportProgress(label.ifBlank { id }, received, total, workName, notifId, actionTarget, ModelDownloadSchedule.KIND_LLM, id)
        }
    }

    private fun reportProgress(
        label: String,
        received: Long,
        total: Long?,
        workName: String,
        notifId: Int,
        actionTarget: String,
        kind: String,
        modelId: String,
    ) {
        try {
            // An unknown total is recorded as -1, so 4096 bytes of unknown size is stored as
            // received 4096, total -1. The returned operation is not awaited.
            setProgressAsync(
                workDataOf(
                    ModelDownloadSchedule.PROG_RECEIVED to received,
                    ModelDownloadSchedule.PROG_TOTAL to (total ?: -1L),
                ),
            )
        } catch (_: Exception) {
            // Progress reporting failure (e.g., worker already terminal) must not break the
            // download itself.
        }
        try {
            ModelDownloadNotifications.notify(
                applicationContext,
                notifId,
                ModelDownloadNotifications.buildProgress(
                    applicationContext, label, received, total, workName, notifId, actionTarget, kind, modelId,
                ),
            )
        } catch (_: Exception) {
            // Notification dispatch failure must not break the download either.
        }
    }

    private fun foregroundInfo(
        label: String,
        received: Long,
        total: Long?,
        workName: String,
        notifId: Int,
        actionTarget: String,
        kind: String,
        modelId: String,
    ): ForegroundInfo {
        val n = ModelDownloadNotifications.buildProgress(
            applicationContext, label, received, total, workName, notifId, actionTarget, kind, modelId,
        )
        // Shares the notification id with the progress and final notices, so later updates replace
        // this notification instead of adding another.
        return ForegroundInfo(notifId, n)
    }
}
