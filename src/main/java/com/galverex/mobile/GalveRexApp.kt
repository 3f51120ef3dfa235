package com.galverex.mobile

import android.app.Application
import android.util.Log

// Opens the core once for the process with the Keystore-backed key, then runs a startup sync
// and starts the float if it is enabled. The IME and the app UI share this state.
class GalveRexApp : Application() {
    var coreError: String? = null
        private set

    override fun onCreate() {
        super.onCreate()
        Log.i("GalveRexIME", "app.onCreate begin")
        try {
            val key = KeystoreKey.getOrCreateHex(this)
            Log.i("GalveRexIME", "app.onCreate key ok")
            // getOrThrow turns a failed open into an exception handled below.
            CoreBridge.open(filesDir.absolutePath, key).getOrThrow()
            Log.i("GalveRexIME", "app.onCreate core ok")
        } catch (e: Exception) {
            coreError = e.message
            Log.i("GalveRexIME", "app.onCreate err=" + e.message)
            // Without an open core, the startup sync and float start are skipped; coreError keeps
            // the message.
            return
        }

        // Sync and settings read run off the main thread so onCreate returns at once.
        Thread({
            try {
                CoreBridge.syncAllNow()
            } catch (e: Exception) {
            }
            // Start the float now if it is enabled in the preferences.
            try {
                // Runs even when the sync failed.
                val g = CoreBridge.getSettings().getOrThrow()
                val prefs = g.optJSONObject("preferences")
                // A missing preferences object or key leaves the float off.
                if (prefs != null && prefs.optBoolean("float_enabled", false)) {
                    OverlayService.start(this)
                }
            } catch (e: Exception) {
                // best-effort
            }
        }, "mw-startup").start()
    }
}
