package com.galverex.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Foreground service that owns the auto-sync lifecycle.
 *
 *   - startForegroundWithType() enters the foreground with the DATA_SYNC
 *     type. If that is refused, the service stops itself and, for boot
 *     starts, schedules another attempt.
 *   - Once in the foreground, core.syncStart() is launched on a worker
 *     thread.
 *   - Notification: ongoing, low-importance, channel "mw-status", with a
 *     Stop action and, when the policy allows it, a "sync now" action that
 *     runs CoreBridge.syncAllNow().
 *   - ACTION_STOP / ACTION_STOP_ALL call core.syncStop(), leave the
 *     foreground and then stopSelf().
 */
class SyncService : Service() {

    companion object {
        const val ACTION_START = "com.galverex.mobile.sync.START"
        const val ACTION_STOP = "com.galverex.mobile.sync.STOP"
        /** Manual "sync now". */
        const val ACTION_SYNC_NOW = "com.galverex.mobile.sync.NOW"
        /** Stop sync entirely (foreground + core) — used by unified Stop button. */
        const val ACTION_STOP_ALL = "com.galverex.mobile.sync.STOP_ALL"
        /** Lightweight notification refresh — rebuild chrome from current state, no start/stop. */
        const val ACTION_REFRESH = "com.galverex.mobile.sync.REFRESH_NOTIF"
        const val EXTRA_BOOT_ATTEMPT = "boot_attempt"

        /**
         * The default of -1 means no EXTRA_BOOT_ATTEMPT is put, and onStartCommand reads it back
         * as -1. Only values of 0 or more are carried.
         */
        fun start(ctx: Context, bootAttempt: Int = -1) {
            val i = Intent(ctx, SyncService::class.java).setAction(ACTION_START)
            if (bootAttempt >= 0) i.putExtra(EXTRA_BOOT_ATTEMPT, bootAttempt)
            // A service started this way must call startForeground promptly. The START path does
            // this in startForegroundWithType.
            ContextCompat.startForegroundService(ctx, i)
        }
        fun stop(ctx: Context) {
            // Plain startService: the STOP path never calls startForeground().
            ctx.startService(Intent(ctx, SyncService::class.java).setAction(ACTION_STOP))
        }
        fun syncNow(ctx: Context) {
            ctx.startService(Intent(ctx, SyncService::class.java).setAction(ACTION_SYNC_NOW))
        }
        /** Rebuild the sync notification without starting/stopping the service. */
        fun refreshNotif(ctx: Context) {
            try {
                // startService can throw when the app may not start services from the background.
                // A failed refresh is dropped.
                ctx.startService(Intent(ctx, SyncService::class.java).setAction(ACTION_REFRESH))
            } catch (_: Exception) {}
        }

        /**
         * App-foreground pending promotion seam.
         *
         * If a pending sync boot exists AND sync prefs still allow auto-start
         * AND [BootPolicy.shouldPromoteOnForeground] agrees (given whether sync
         * is already active), this clears the pending flag and starts
         * [SyncService] (which performs the real [startForeground]).
         *
         * If the settings cannot be read or the policy refuses, nothing is
         * started and the pending flag is left as it is.
         *
         * Returns `true` iff a foreground promotion was started this call.
         */
        fun promotePendingOnForeground(ctx: Context): Boolean {
            val app = ctx.applicationContext
            if (!BootReceiver.isSyncBootPending(app)) return false
            // Unreadable settings return false and leave the pending flag set, so a later
            // foreground can try again.
            val s = try { CoreBridge.getSettings().getOrThrow() } catch (_: Exception) { return false }
            val sync = s.optJSONObject("sync")
            // If the "sync" object is missing, both values read false. If only a key is missing
            // inside it, that value defaults to true.
            val enabled = sync?.optBoolean("enabled", true) == true
            val onBoot = sync?.optBoolean("start_on_boot", true) == true
            // Called while the app is in the foreground, so starting a
            // foreground service is permitted.
            val foregroundPermitted = true
            // syncActive tells the policy whether sync is already running.
            return if (BootPolicy.shouldPromoteOnForeground(
                    enabled, onBoot, foregroundPermitted,
                    NotifPolicy.UnifiedState.syncActive)) {
                // The flag is cleared before start(). The first-start path clears it again on
                // success, and re-arms it if a retry is scheduled.
                BootReceiver.clearSyncBootPending(app)
                start(app)
                true
            } else false
        }
    }

    /**
     * A single thread runs syncStart and syncAllNow one after another, in the order they were
     * submitted, so they never overlap.
     */
    private val workers = Executors.newSingleThreadExecutor()
    /**
     * These are volatile because the worker thread reads them in its finally block, while the main
     * thread writes them.
     */
    @Volatile private var foregrounded = false
    @Volatile private var syncing = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val mgr = getSystemService(NotificationManager::class.java)
        mgr.createNotificationChannel(
            NotificationChannel(NotifPolicy.UNIFIED_CHANNEL, getString(R.string.unified_notif_channel),
                NotificationManager.IMPORTANCE_LOW),
        )
        // Remove legacy channels.
        try {
            // One failed delete skips the remaining legacy channels.
            for (id in NotifPolicy.LEGACY_CHANNEL_IDS) {
                mgr.deleteNotificationChannel(id)
            }
        } catch (_: Exception) {}
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        android.util.Log.i("MwSync", "onStartCommand action=${intent?.action}")
        // A null intent, as after a START_STICKY restart, has no action, so it skips every branch
        // below and takes the first-start path. Its attempt is then -1, the same as any start
        // without EXTRA_BOOT_ATTEMPT.
        val attempt = intent?.getIntExtra(EXTRA_BOOT_ATTEMPT, -1) ?: -1
        when (intent?.action) {
            ACTION_STOP -> {
                android.util.Log.i("MwSync", "stopping")
                CoreBridge.syncStop()
                foregrounded = false
                NotifPolicy.UnifiedState.syncActive = false
                NotifPolicy.UnifiedState.syncing = false
                syncing = false
                stopForeground(STOP_FOREGROUND_REMOVE)
                // Stopping sync clears any pending boot start.
                try { BootReceiver.clearSyncBootPending(this) } catch (_: Exception) {}
                try {
                    getSystemService(NotificationManager::class.java)
                        ?.cancel(NotifPolicy.LEGACY_FLOAT_NOTIF_ID)
                } catch (_: Exception) {}
                // The floating overlay keeps running; let it rebuild its notification.
                try {
                    // Unlike STOP_ALL, this path leaves the overlay running and only asks it to
                    // refresh.
                    if (NotifPolicy.UnifiedState.floatActive) OverlayService.refreshNotif(this)
                } catch (_: Exception) {}
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_SYNC_NOW -> {
                // Run a sync pass on the worker thread; the notification shows progress meanwhile.
                syncing = true
                NotifPolicy.UnifiedState.syncing = true
                // Posting is limited to the foreground case, so a SYNC_NOW reaching a service that
                // isn't in the foreground does not create a notification of its own.
                if (foregrounded) refreshSyncNotif()
                workers.execute {
                    try { CoreBridge.syncAllNow() }
                    catch (_: Exception) {}
                    finally {
                        syncing = false
                        NotifPolicy.UnifiedState.syncing = false
                        // The finally block clears both syncing flags even when syncAllNow throws.
                        // Without a foreground notification, nothing is posted, so no stray
                        // notification appears, and the service started for this pass stops.
                        if (foregrounded) refreshSyncNotif() else stopSelf(startId)
                    }
                }
                // Only a foreground sync service is restarted by the system.
                return if (foregrounded) START_STICKY else START_NOT_STICKY
            }
            ACTION_REFRESH -> {
                // Lightweight chrome rebuild from current state; no start/stop.
                // Without a running foreground there is nothing to refresh, so
                // stop instead of posting a notification.
                if (!foregrounded) {
                    stopSelf()
                    return START_NOT_STICKY
                }
                refreshSyncNotif()
                return START_STICKY
            }
            ACTION_STOP_ALL -> {
                android.util.Log.i("MwSync", "stopping all")
                CoreBridge.syncStop()
                foregrounded = false
                NotifPolicy.UnifiedState.syncActive = false
                NotifPolicy.UnifiedState.syncing = false
                syncing = false
                stopForeground(STOP_FOREGROUND_REMOVE)
                // Stopping sync clears any pending boot start.
                try { BootReceiver.clearSyncBootPending(this) } catch (_: Exception) {}
                // STOP_ALL, which the notification's Stop action sends, also stops the overlay.
                try { OverlayService.stop(this) } catch (_: Exception) {}
                try {
                    getSystemService(NotificationManager::class.java)
                        ?.cancel(NotifPolicy.LEGACY_FLOAT_NOTIF_ID)
                } catch (_: Exception) {}
                stopSelf()
                return START_NOT_STICKY
            }
        }
        // First start: call startForeground FIRST (so a denied
        // startForegroundService from the boot-chain context is caught here,
        // before starting the worker).
        NotifPolicy.UnifiedState.syncActive = true
        // The shared state mirrors this service's local flag, so other notification builders see
        // the same value.
        NotifPolicy.UnifiedState.syncing = syncing
        try {
            // This runs before the worker is queued, so a refused foreground start stops here and
            // core.syncStart() is never launched. Every failure ends in stopSelf(), with or
            // without a retry.
            startForegroundWithType()
        } catch (e: Exception) {
            android.util.Log.i("MwSync", "fg denied, stopping: ${e.message}")
            try { CoreBridge.syncStop() } catch (_: Exception) {}
            NotifPolicy.UnifiedState.syncActive = false
            NotifPolicy.UnifiedState.syncing = false
            // Ask the boot policy whether another attempt is due; if so,
            // re-arm the boot-pending flag and schedule the retry.
            val nextAttempt = BootPolicy.nextBootRetryAttempt(attempt, BootReceiver.MAX_RETRIES)
            if (nextAttempt != null) {
                android.util.Log.i("MwSync",
                    "boot start denied, retrying (attempt=$nextAttempt)")
                try {
                    BootReceiver.markSyncBootPending(this, nextAttempt)
                } catch (_: Exception) {}
                BootReceiver.scheduleRetry(this, nextAttempt)
            }
            stopSelf()
            return START_NOT_STICKY
        }
        // Only start the worker after startForeground succeeded, and do it off
        // the main thread.
        workers.execute {
            try { CoreBridge.syncStart() } catch (_: Exception) {}
        }
        foregrounded = true
        // Any successful start reconciles the boot-pending flag.
        try { BootReceiver.clearSyncBootPending(this) } catch (_: Exception) {}
        return START_STICKY
    }

    internal fun buildSyncNotif(syncing: Boolean): Notification {
        // Get prefs JSON for both float and sync policies.
        val prefsJson: JSONObject? = try {
            CoreBridge.getSettings().getOrThrow().optJSONObject("preferences")
        } catch (_: Exception) { null }
        val floatPrefs = NotifPolicy.floatPrefsJson(prefsJson)
        val syncPrefs  = NotifPolicy.syncPrefsJson(prefsJson)
        // This always reports syncActive = true. When the policy returns null, the notification
        // falls back to SYNC_IDLE chrome, with ongoing taken from the sync prefs.
        val spec = NotifPolicy.forUnified(
            floatActive = NotifPolicy.UnifiedState.floatActive,
            floatState  = NotifPolicy.UnifiedState.floatState,
            floatPrefs  = floatPrefs,
            syncActive  = true,
            syncing     = syncing,
            syncPrefs   = syncPrefs,
        ) ?: NotifPolicy.UnifiedSpec(
            NotifPolicy.UnifiedChrome.SYNC_IDLE, syncPrefs.ongoing, false, true)

        // Each PendingIntent has its own request code and action, so updating one with
        // FLAG_UPDATE_CURRENT does not replace another.
        val stopPI = PendingIntent.getService(this, 10,
            Intent(this, SyncService::class.java).setAction(ACTION_STOP_ALL),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val syncPI = PendingIntent.getService(this, 2,
            Intent(this, SyncService::class.java).setAction(ACTION_SYNC_NOW),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val openPI = PendingIntent.getActivity(this, 1,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val text = when (spec.chrome) {
            NotifPolicy.UnifiedChrome.FLOAT_RECORDING ->
                getString(R.string.float_notif_rec_text)
            NotifPolicy.UnifiedChrome.FLOAT_WORKING ->
                getString(R.string.ime_working)
            NotifPolicy.UnifiedChrome.FLOAT_IDLE ->
                getString(R.string.float_notif_text)
            NotifPolicy.UnifiedChrome.SYNCING ->
                getString(R.string.notif_sync_working_text)
            NotifPolicy.UnifiedChrome.SYNC_IDLE ->
                getString(R.string.notif_sync_text)
        }

        val title = when (spec.chrome) {
            NotifPolicy.UnifiedChrome.FLOAT_RECORDING,
            NotifPolicy.UnifiedChrome.FLOAT_WORKING,
            NotifPolicy.UnifiedChrome.FLOAT_IDLE ->
                getString(R.string.float_notif_title)
            NotifPolicy.UnifiedChrome.SYNCING,
            NotifPolicy.UnifiedChrome.SYNC_IDLE ->
                getString(R.string.notif_sync_title)
        }

        val b = NotificationCompat.Builder(this, NotifPolicy.UNIFIED_CHANNEL)
            .setContentTitle(title).setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setSmallIcon(R.drawable.ic_stat_sync)
            .setContentIntent(openPI)
            .setOngoing(spec.ongoing)
            // Stop tears down the whole unified foreground.
            .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                getString(R.string.notif_stop), stopPI)
        if (spec.showSyncNow)
            b.addAction(android.R.drawable.ic_popup_sync, getString(R.string.notif_sync_now), syncPI)
        // An indeterminate bar shows while syncing. The call with false and max 0 removes the bar.
        if (spec.showProgress) b.setProgress(0, 0, true) else b.setProgress(0, 0, false)
        return b.build()
    }

    private fun refreshSyncNotif() {
        try {
            NotifPolicy.UnifiedState.syncing = syncing
            val mgr = getSystemService(NotificationManager::class.java) ?: return
            mgr.notify(NotifPolicy.UNIFIED_NOTIF_ID, buildSyncNotif(syncing))
        } catch (_: Exception) {}
    }

    private fun startForegroundWithType() {
        val notif = buildSyncNotif(syncing)
        // Drop the legacy float notification before posting the unified one.
        try {
            getSystemService(NotificationManager::class.java)
                ?.cancel(NotifPolicy.LEGACY_FLOAT_NOTIF_ID)
        } catch (_: Exception) {}
        // On API 29 and later, the given type must be declared for this service in the manifest.
        startForeground(NotifPolicy.UNIFIED_NOTIF_ID, notif,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }

    override fun onDestroy() {
        // Safety path: ensure the unified flag resets if destroyed without an
        // explicit STOP.
        foregrounded = false
        NotifPolicy.UnifiedState.syncActive = false
        NotifPolicy.UnifiedState.syncing = false
        try { CoreBridge.syncStop() } catch (_: Exception) {}
        workers.shutdownNow()
        super.onDestroy()
    }
}
