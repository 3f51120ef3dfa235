package com.galverex.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/** Notification builders for the on-device model download, kept in one place
    so the copy and PendingIntent shape are the same wherever they are posted. */
object ModelDownloadNotifications {

    /**
     * Created with IMPORTANCE_LOW by ensureChannel, so progress updates on this channel post
     * without sound.
     */
    const val CHANNEL = "mw-downloads"
    /** Stashed on the progress notification so the Cancel action knows exactly
     *  what to cancel. */
    const val EXTRA_WORK_NAME = "mw_dl_work_name"
    /**
     * Same string values as ModelDownloadSchedule.KEY_KIND and KEY_MODEL_ID.
     */
    const val EXTRA_KIND = "mw_dl_kind"
    const val EXTRA_MODEL_ID = "mw_dl_model_id"

    /**
     * Any exception is swallowed and a missing manager returns early, so callers can run this
     * before every post without guarding.
     */
    fun ensureChannel(ctx: Context) {
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, ctx.getString(R.string.download_channel),
                    NotificationManager.IMPORTANCE_LOW)
            )
        } catch (_: Exception) {}
    }

    /** Persistent, live-updating progress notification. `totalBytes` null/0 →
     *  indeterminate; otherwise determinate 0–100. Carries a Cancel action
     *  handled by ModelDownloadCancelReceiver; `kind`/`modelId` are passed
     *  along so the receiver knows which model the download is for. */
    fun buildProgress(
        ctx: Context, label: String, receivedBytes: Long, totalBytes: Long?,
        workName: String, notifId: Int, target: String = ModelDownloadSchedule.TARGET_STT,
        kind: String = "", modelId: String = ""
    ): Notification {
        // Null when the total is null, zero or negative, or when receivedBytes is negative. Null
        // selects the indeterminate bar below.
        val pct = ModelDownloadSchedule.progressPercent(receivedBytes, totalBytes)
        // Decimal megabytes with integer division, e.g. 2_500_000 of 80_000_000 bytes shows as 2
        // of 80.
        val text = if (totalBytes != null && totalBytes > 0) {
            ctx.getString(
                R.string.local_downloading_mb,
                label, receivedBytes / 1_000_000L, totalBytes / 1_000_000L
            )
        } else {
            ctx.getString(R.string.local_downloading, label)
        }
        // Ongoing keeps the notification from being swiped away, and OnlyAlertOnce stops each
        // progress repost under the same id from alerting again. The Cancel action's request code
        // is notifId, so each model gets its own broadcast PendingIntent.
        val b = NotificationCompat.Builder(ctx, CHANNEL)
            .setContentTitle(ctx.getString(R.string.download_title, label))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setSmallIcon(R.drawable.ic_stat_sync)
            .setContentIntent(openIntent(ctx, target))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                ctx.getString(R.string.download_cancel),
                cancelIntent(ctx, workName, notifId, kind, modelId)
            )
        // For example, pct 37 gives a determinate bar of 37/100. With a null pct, the max and
        // progress are ignored because the bar is indeterminate.
        if (pct != null) b.setProgress(100, pct, false) else b.setProgress(0, 0, true)
        return b.build()
    }

    /** Tap-to-cancel broadcast to ModelDownloadCancelReceiver. `notifId` is the
     *  request code; `workName`/`kind`/`modelId` ride along as extras. */
    fun cancelIntent(
        ctx: Context, workName: String, notifId: Int, kind: String = "", modelId: String = ""
    ): PendingIntent =
        PendingIntent.getBroadcast(
            ctx, notifId,
            Intent(ctx, ModelDownloadCancelReceiver::class.java)
                .putExtra(EXTRA_WORK_NAME, workName)
                .putExtra(EXTRA_KIND, kind)
                .putExtra(EXTRA_MODEL_ID, modelId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    fun buildComplete(
        ctx: Context, label: String, target: String = ModelDownloadSchedule.TARGET_STT
    ): Notification =
        NotificationCompat.Builder(ctx, CHANNEL)
            .setContentTitle(ctx.getString(R.string.download_complete_title))
            .setContentText(ctx.getString(R.string.local_downloaded, label))
            .setSmallIcon(R.drawable.ic_stat_sync)
            .setContentIntent(openIntent(ctx, target))
            .setAutoCancel(true)
            .build()

    /**
     * The message shows the detail text, or the label when the detail is blank.
     */
    fun buildFailed(
        ctx: Context, label: String, detail: String,
        target: String = ModelDownloadSchedule.TARGET_STT
    ): Notification =
        NotificationCompat.Builder(ctx, CHANNEL)
            .setContentTitle(ctx.getString(R.string.download_failed_title))
            .setContentText(ctx.getString(R.string.local_download_failed, detail.ifBlank { label }))
            .setSmallIcon(R.drawable.ic_stat_sync)
            .setContentIntent(openIntent(ctx, target))
            .setAutoCancel(true)
            .build()

    /**
     * PendingIntent matching ignores extras, so without a per-target request code
     * FLAG_UPDATE_CURRENT would overwrite the other target's EXTRA_TARGET.
     */
    fun openIntent(ctx: Context, target: String = ModelDownloadSchedule.TARGET_STT): PendingIntent =
        // Request code per target so each target keeps its own PendingIntent.
        PendingIntent.getActivity(
            ctx, target.hashCode(),
            Intent(ctx, MainActivity::class.java).putExtra(ModelDownloadSchedule.EXTRA_TARGET, target),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    /** Post to the system manager if available; no-op otherwise. */
    fun notify(ctx: Context, id: Int, n: Notification) {
        // Any exception from posting is swallowed, so a failed post never stops the download.
        try {
            ctx.getSystemService(NotificationManager::class.java)?.notify(id, n)
        } catch (_: Exception) {}
    }

    /**
     * Must use the same id as notify, which is notifIdFor(workName) per model.
     */
    fun cancel(ctx: Context, id: Int) {
        try {
            ctx.getSystemService(NotificationManager::class.java)?.cancel(id)
        } catch (_: Exception) {}
    }
}
