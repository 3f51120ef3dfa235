package com.galverex.mobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.WorkManager

/**
 * Notification Cancel handler for model downloads: tear down partials + unique work.
 * Resolve the row from explicit kind/id extras, else from the work-name extra.
 * Missing work name → no-op.
 */
class ModelDownloadCancelReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val kindRaw = intent.getStringExtra(ModelDownloadNotifications.EXTRA_KIND) ?: ""
        val id = intent.getStringExtra(ModelDownloadNotifications.EXTRA_MODEL_ID) ?: ""
        // Explicit kind/id wins, and only for "stt" or "llm" with a non-empty id. That path also
        // wipes partial files.
        if ((kindRaw == ModelDownloadSchedule.KIND_STT || kindRaw == ModelDownloadSchedule.KIND_LLM) && id.isNotEmpty()) {
            try { ModelDownloadManager.cancel(ctx, kindRaw, id) } catch (_: Exception) {}
            return
        }
        // Without explicit extras or a work name, nothing is cancelled.
        val workName = intent.getStringExtra(ModelDownloadNotifications.EXTRA_WORK_NAME) ?: return
        val kindId = ModelDownloadSchedule.kindIdFromWorkName(workName)
        if (kindId != null) {
            try { ModelDownloadManager.cancel(ctx, kindId.first, kindId.second) } catch (_: Exception) {}
            return
        }
        // Work names that don't map to a kind/id: only cancel unique work + notif.
        try { WorkManager.getInstance(ctx.applicationContext).cancelUniqueWork(workName) } catch (_: Exception) {}
        try {
            ModelDownloadNotifications.cancel(
                ctx,
                ModelDownloadSchedule.notifIdFor(workName),
            )
        } catch (_: Exception) {}
    }
}
