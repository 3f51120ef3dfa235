/*
 * Runs the background machinery end to end on the host runner. It covers a WorkManager download
 * from a local HTTP server, the progress card's Cancel, the sync foreground service, and the boot
 * chain that starts sync and the float with bounded retries. State is read through WorkManager,
 * the notification shadow and CoreBridge. waitFor is used wherever work finishes on another
 * thread. The unified notification state is a shared singleton, so it is reset after every test.
 */
package com.galverex.mobile

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.galverex.stubs.host.HostRunner
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(HostRunner::class)
class BackgroundWorkTest {
    private val app = ApplicationProvider.getApplicationContext<GalveRexApp>()
    /**
     * A getter, so each use fetches the notification manager's shadow afresh.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After
    fun reset() = NotifPolicy.UnifiedState.reset()

    /**
     * Unique work can hold several records; the last one is read.
     */
    private fun work(name: String): WorkInfo? = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().lastOrNull()

    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun llmDownloadCompletesAndCancelWipesPartials() {
        // Bytes cycle through 0 to 250, and the same size is passed as the asset's expected
        // length.
        val body = ByteArray(300_000) { (it % 251).toByte() }
        val sha = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }
        // Port 0 lets the system pick a free port, which is read back below through
        // server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path gets the whole body with status 200 and its exact length.
        server.createContext("/") { ex -> ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.write(body); ex.close() }
        server.start()
        try {
            val asset = LocalLlmManager.ModelAsset("tiny", "http://127.0.0.1:${server.address.port}/tiny.task", sha, body.size.toLong())
            ModelDownloadManager.enqueueLlmAsset(app, asset, metered = true)
            val name = ModelDownloadSchedule.workNameFor("llm", "tiny")
            // takeIf turns unfinished states into null so polling goes on; 500 tries allow about
            // 10 s.
            waitFor(500) { work(name)?.state?.takeIf { it.isFinished } }

            assertEquals(WorkInfo.State.SUCCEEDED, work(name)!!.state)
            assertTrue(MainActivity.llmTaskFileFor(app.filesDir, asset).readBytes().contentEquals(body))
            // The finished card reuses the notification id derived from the work name.
            val done = notifications.getNotification(ModelDownloadSchedule.notifIdFor(name))
            assertEquals("tiny is ready", text(done))
        } finally {
            server.stop(0)
        }

        // The progress card's Cancel, for explicit extras and for a bare work name.
        val stt = LocalSttModels.findById(null)
        val dir = LocalSttModels.dirFor(app.filesDir, stt).apply { mkdirs() }
        val part = File(dir, "tokens.txt.part").apply { writeText("half") }
        // A progress card for the default speech pack that carries its work name, kind and id as
        // extras.
        val card = ModelDownloadNotifications.buildProgress(app, stt.name, 5, 10, ModelDownloadSchedule.workNameFor("stt", stt.id), 7, "stt", "stt", stt.id)
        assertEquals("Cancel", card.actions[0].title)
        // Sending the action's PendingIntent is asynchronous, so the deletion is awaited; takeIf
        // turns false into null.
        card.actions[0].actionIntent.send()
        waitFor { (!part.exists()).takeIf { it } }
        val llmPart = File(app.filesDir, "models/big.task.part.big").apply { writeText("half") }
        // Given only a work name, the receiver parses kind llm and id big, so it deletes the part
        // file named for that id before returning.
        ModelDownloadCancelReceiver().onReceive(app, Intent().putExtra("mw_dl_work_name", "mw-dl-llm-big"))
        assertFalse(llmPart.exists())
    }

    @Test
    fun syncServiceStartsSyncsAndStops() {
        // Returned results are not checked here; the peer only needs to exist and be trusted.
        CoreBridge.syncAdd("pc", "127.0.0.1:1", "PC"); CoreBridge.syncTrust("pc", true)
        val controller = Robolectric.buildService(SyncService::class.java, Intent(app, SyncService::class.java).setAction(SyncService.ACTION_START))
        val service = controller.create().startCommand(0, 1).get()
        assertEquals("LAN sync is on", text(shadowOf(service).lastForegroundNotification))
        // Sync reports running only after a while, hence the wait.
        waitFor { CoreBridge.syncStatus().getOrThrow().optBoolean("running").takeIf { it } }

        // A manual sync must stamp the peer and leave the unified card back on its idle text.
        service.onStartCommand(Intent(SyncService.ACTION_SYNC_NOW), 0, 2)
        waitFor { JSONArray(CoreBridge.syncPeersRaw()).getJSONObject(0).optLong("last_sync").takeIf { it > 0 } }
        waitFor { text(notifications.getNotification(NotifPolicy.UNIFIED_NOTIF_ID)).takeIf { it == "LAN sync is on" } }

        // Stopping all halts sync, stops this service and the float service, and clears the shared
        // sync flag.
        service.onStartCommand(Intent(SyncService.ACTION_STOP_ALL), 0, 3)
        assertFalse(CoreBridge.syncStatus().getOrThrow().getBoolean("running"))
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(NotifPolicy.UnifiedState.syncActive)

        val idle = Robolectric.buildService(SyncService::class.java).create().get()
        idle.onStartCommand(Intent(SyncService.ACTION_REFRESH), 0, 1)
        assertTrue("a refresh with nothing in the foreground stops", shadowOf(idle).isStoppedBySelf)
        val once = Robolectric.buildService(SyncService::class.java).create().get()
        // A one-off sync asks not to be restarted and stops itself once it is done.
        assertEquals(android.app.Service.START_NOT_STICKY, once.onStartCommand(Intent(SyncService.ACTION_SYNC_NOW), 0, 1))
        waitFor { shadowOf(once).isStoppedBySelf.takeIf { it } }

        // The system refuses a boot-chain foreground start: the next attempt is scheduled.
        val refused = Robolectric.buildService(SyncService::class.java).create().get()
        shadowOf(refused).setThrowInStartForeground(android.app.ForegroundServiceStartNotAllowedException("background start"))
        // Boot attempt 1 fails in startForeground, so attempt 2 is recorded and an alarm is set.
        refused.onStartCommand(Intent(app, SyncService::class.java).putExtra(SyncService.EXTRA_BOOT_ATTEMPT, 1), 0, 1)
        assertTrue(shadowOf(refused).isStoppedBySelf)
        assertTrue(BootReceiver.isSyncBootPending(app))
        assertEquals(2, BootReceiver.pendingAttempt(app))
        assertNotNull(shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).nextScheduledAlarm)
    }

    @Test
    fun bootDefersThenStartsSyncAndFloatWithBoundedRetries() {
        val s = CoreBridge.getSettings().getOrThrow()
        s.put("sync", JSONObject().put("enabled", true).put("start_on_boot", true))
        s.getJSONObject("preferences").put("float_enabled", true)
        // Sync and float are both enabled for boot, and overlay drawing is allowed so the float
        // may start.
        CoreBridge.putSettings(s)
        ShadowSettings.setCanDrawOverlays(true)

        // Boot marks sync as pending and sets an alarm as well as queueing the boot work.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(BootReceiver.isSyncBootPending(app))
        assertNotNull(shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).nextScheduledAlarm)
        // The expedited boot work runs the attempt, which starts sync directly, then the float.
        val started = mutableListOf<String>()
        waitFor(300) {
            // Drains every started service on each try; generateSequence ends at the first null.
            generateSequence { shadowOf(app).nextStartedService }.forEach { started += it.component!!.className }
            // Waits until sync has started and the float service was the last one started.
            started.takeIf { SyncService::class.java.name in it && it.last() == OverlayService::class.java.name }
        }

        BootReceiver().onReceive(app, Intent(Intent.ACTION_USER_UNLOCKED))
        val next = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()
        assertTrue(next.containsAll(listOf(SyncService::class.java.name, OverlayService::class.java.name)))

        // Attempt 4 is the cap: the worker fails and clears the pending mark set just before.
        val capped = TestListenableWorkerBuilder<SyncBootWorker>(app).setInputData(workDataOf("boot_attempt" to 4)).build()
        BootReceiver.markSyncBootPending(app, 4)
        assertTrue(runBlocking { capped.doWork() } is androidx.work.ListenableWorker.Result.Failure)
        assertFalse(BootReceiver.isSyncBootPending(app))
        // A first attempt succeeds and starts the sync service.
        val retry = TestListenableWorkerBuilder<SyncBootWorker>(app).setInputData(workDataOf("boot_attempt" to 1)).build()
        assertTrue(runBlocking { retry.doWork() } is androidx.work.ListenableWorker.Result.Success)
        assertEquals(SyncService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
