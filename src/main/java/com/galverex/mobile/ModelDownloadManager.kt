/*
 * Queues STT and LLM model downloads as unique WorkManager jobs run by ModelDownloadWorker, and
 * cancels them. ModelDownloadSchedule.workNameFor(kind, id) builds one name that serves as the
 * unique work name, the request tag and the source of the notification id, so cancel can rebuild
 * all three from kind and id alone. Queuing again under the same name replaces the earlier job.
 * Both enqueue paths return without queuing when their checks fail, and any WorkManager exception
 * is dropped.
 */
package com.galverex.mobile

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * STT/LLM model downloads as unique WorkManager work (battery/storage not low).
 *
 * **Only `cancel(ctx, kind, id)`** (the Cancel button) wipes the partial download files
 * along with cancelling the work and its notification.
 */
object ModelDownloadManager {

    private const val TAG = "MwDl"

    // Unmetered network, battery and storage not low.
    private fun baseConstraints(): Constraints {
        return Constraints.Builder()
            .setRequiredNetworkType(NetworkType.UNMETERED)
            .setRequiresBatteryNotLow(true)
            .setRequiresStorageNotLow(true)
            .build()
    }

    @JvmStatic
    fun enqueueSttModel(ctx: Context, modelId: String) {
        // An id that is not in LocalSttModels.MODELS queues nothing.
        val entry = LocalSttModels.MODELS.firstOrNull { it.id == modelId } ?: return
        // If the runtime probe throws, that counts as unsupported and nothing is queued.
        val supported = try { MainActivity.sttRunnerSupported() } catch (_: Exception) { return }
        if (!supported) return
        val workName = ModelDownloadSchedule.workNameFor(ModelDownloadSchedule.KIND_STT, entry.id)
        // STT input carries only kind, id and label, while the LLM request also passes URL,
        // digest, size and runtime.
        val input = Data.Builder()
            .putString(ModelDownloadSchedule.KEY_KIND, ModelDownloadSchedule.KIND_STT)
            .putString(ModelDownloadSchedule.KEY_MODEL_ID, entry.id)
            .putString(ModelDownloadSchedule.KEY_LABEL, entry.name)
            .build()
        val req = OneTimeWorkRequest.Builder(ModelDownloadWorker::class.java)
            .setInputData(input)
            .setConstraints(baseConstraints())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, ModelDownloadSchedule.BACKOFF_MS, TimeUnit.MILLISECONDS)
            .addTag(workName)
            .build()
        try {
            // REPLACE cancels any job already under this name and runs this request in its place.
            WorkManager.getInstance(ctx.applicationContext)
                .enqueueUniqueWork(workName, ExistingWorkPolicy.REPLACE, req)
        } catch (_: Exception) {}
    }

    @JvmStatic
    @JvmOverloads
    fun enqueueLlmAsset(ctx: Context, asset: LocalLlmManager.ModelAsset, metered: Boolean = false) {
        // A sha256 that is not 64 hex digits, or is all zeros, never gets queued.
        if (MainActivity.isPlaceholderSha(asset.sha256)) return
        val supported = try { MainActivity.llmRunnerSupported() } catch (_: Exception) { return }
        if (!supported) return
        // For LLM assets the id also serves as the label.
        val workName = ModelDownloadSchedule.workNameFor(ModelDownloadSchedule.KIND_LLM, asset.id)
        val input = Data.Builder()
            .putString(ModelDownloadSchedule.KEY_KIND, ModelDownloadSchedule.KIND_LLM)
            .putString(ModelDownloadSchedule.KEY_MODEL_ID, asset.id)
            .putString(ModelDownloadSchedule.KEY_LABEL, asset.id)
            .putString(ModelDownloadSchedule.KEY_URL, asset.url)
            .putString(ModelDownloadSchedule.KEY_SHA, asset.sha256)
            .putLong(ModelDownloadSchedule.KEY_SIZE, asset.sizeBytes)
            .putString(ModelDownloadSchedule.KEY_RUNTIME, asset.runtime)
            .build()
        // LLM allows metered networks when the caller explicitly requests it.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(if (metered) NetworkType.CONNECTED else NetworkType.UNMETERED)
            .setRequiresBatteryNotLow(true)
            .setRequiresStorageNotLow(true)
            .build()
        val req = OneTimeWorkRequest.Builder(ModelDownloadWorker::class.java)
            .setInputData(input)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, ModelDownloadSchedule.BACKOFF_MS, TimeUnit.MILLISECONDS)
            .addTag(workName)
            .build()
        try {
            WorkManager.getInstance(ctx.applicationContext)
                .enqueueUniqueWork(workName, ExistingWorkPolicy.REPLACE, req)
        } catch (_: Exception) {}
    }

    /**
     * Removes the partial files left by an unfinished download. For STT, an unknown id does
     * nothing, and a missing directory makes listFiles return null, so nothing is deleted. For
     * LLM, it deletes files in the models directory that isOwnLlmPart ties to this id and target
     * name. A failed delete is skipped and the rest still run.
     */
    internal fun deletePartialsFor(filesDir: File, kind: String, id: String) {
        if (kind == ModelDownloadSchedule.KIND_STT) {
            val entry = LocalSttModels.MODELS.firstOrNull { it.id == id } ?: return
            val dir = LocalSttModels.dirFor(filesDir, entry)
            dir.listFiles { f -> ModelDownloadSchedule.isPartialName(f.name) }?.forEach {
                try { it.delete() } catch (_: Exception) {}
            }
        } else if (kind == ModelDownloadSchedule.KIND_LLM) {
            // Both runtime extensions are scanned because the caller passes no runtime, so parts
            // for either target name are removed.
            for (ext in listOf("task", "litertlm")) {
                val dest = MainActivity.llmTaskFileFor(filesDir, id, ext)
                try {
                    val parent = dest.parent ?: continue
                    File(parent).listFiles { f ->
                        ModelDownloadSchedule.isOwnLlmPart(f.name, dest.name, id)
                    }?.forEach {
                        try { it.delete() } catch (_: Exception) {}
                    }
                } catch (_: Exception) {}
            }
        }
    }

    @JvmStatic
    fun cancel(ctx: Context, kind: String, id: String) {
        Log.i(TAG, "cancel $kind/$id (wipes partials)")
        // Partials go first, then the work, then the notification. Each step has its own try, so
        // one failure does not skip the others.
        try { deletePartialsFor(ctx.applicationContext.filesDir, kind, id) } catch (_: Exception) {}
        // This rebuilds the name the enqueue methods used, so it matches the queued job.
        try { WorkManager.getInstance(ctx.applicationContext).cancelUniqueWork(ModelDownloadSchedule.workNameFor(kind, id)) } catch (_: Exception) {}
        try {
            ModelDownloadNotifications.cancel(
                ctx,
                ModelDownloadSchedule.notifIdFor(ModelDownloadSchedule.workNameFor(kind, id)),
            )
        } catch (_: Exception) {}
    }
}
