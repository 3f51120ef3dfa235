/*
 * Drives the main activity's screens under Robolectric through the Screen helper, tapping and
 * typing by visible label. Each test checks both what is shown and what the core stored. Tests
 * cover dictionary words and snippets, provider chains (adding, validating, testing against a
 * local HTTP server, enabling and drag reordering), deep links into the on-device cleanup card,
 * local speech model rows, device sync, notification and language settings, history with activity
 * stats, and the float switch's overlay permission flow. Some tests seed the core's JSON store on
 * disk and reopen the core before the activity starts, so the screen shows the seeded data.
 */
package com.galverex.mobile

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.galverex.stubs.host.HostRunner
import com.galverex.stubs.host.Screen
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(HostRunner::class)
class MainScreenTest {
    private val app = ApplicationProvider.getApplicationContext<GalveRexApp>()

    /**
     * setup takes the activity through create, start and resume. One idle then lets the first
     * frame's texts be read.
     */
    private fun open(intent: Intent = Intent(app, MainActivity::class.java)): Pair<MainActivity, Screen> {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        return activity to Screen(activity).also { it.idle() }
    }

    /**
     * Read again on every call, so each assertion sees what the last action saved.
     */
    private fun settings(): JSONObject = CoreBridge.getSettings().getOrThrow()

    @Test
    fun dictionaryWordsAndSnippets() {
        val (_, screen) = open()
        screen.tap("Dictionary")
        screen.type("New word", "Kubernetes")
        screen.tap("Add")
        assertEquals(listOf("Kubernetes"), CoreBridge.getWords())
        // A word differing only in case is rejected with a message.
        screen.type("New word", "kubernetes")
        screen.tap("Add")
        assertTrue(screen.shows("already in the dictionary"))
        // A blank word adds nothing, so the count stays at one.
        screen.type("New word", "  ")
        screen.tap("Add")
        assertEquals(1, CoreBridge.getWords().size)

        // The first Delete only asks for confirmation. The word stays until the last Delete on
        // screen is tapped.
        screen.tap("Delete")
        assertTrue(screen.shows("Delete Kubernetes?"))
        assertEquals(1, CoreBridge.getWords().size)
        screen.tap("Delete", -1)
        assertEquals(emptyList<String>(), CoreBridge.getWords())

        screen.tap("Snippets")
        screen.tap("Add snippet")
        screen.type("Trigger", "brb")
        screen.type("Replacement", "be right back")
        screen.tap("Save")
        assertEquals(listOf("brb" to "be right back"), CoreBridge.getSnippets())
        // Editing replaces the trigger rather than adding a second snippet.
        screen.tap("Edit")
        screen.type("Trigger", "brb2")
        screen.tap("Save")
        assertEquals(listOf("brb2" to "be right back"), CoreBridge.getSnippets())
        screen.tap("Delete")
        screen.tap("Delete", -1)
        assertEquals(emptyList<Pair<String, String>>(), CoreBridge.getSnippets())
    }

    @Test
    fun cleanupPromptShowsTheCoreDefault() {
        val (_, screen) = open()
        screen.tap("Cleanup")
        // The prompt shown must equal the core's default prompt.
        assertTrue(screen.shows(CoreBridge.defaultCleanupPrompt().getOrThrow()))
    }

    @Test
    fun providersAreAddedValidatedTestedAndReordered() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Answers 200 only for Bearer k1 and 401 otherwise, with no response body (length -1).
        server.createContext("/") { ex ->
            val ok = ex.requestHeaders.getFirst("Authorization") == "Bearer k1"
            ex.sendResponseHeaders(if (ok) 200 else 401, -1); ex.close()
        }
        server.start()
        try {
            val (_, screen) = open()
            screen.tap("Speech")
            assertTrue(screen.shows("Local"))
            screen.tap("Add speech provider")
            screen.tap("SelfHosted")
            // Save stays disabled until a model is typed.
            assertFalse("no model yet", screen.isEnabled("Save", -1))
            screen.type("Model", "whisper-1")
            screen.type("URL", "http://127.0.0.1:${server.address.port}/v1")
            screen.type("API key", "k1")
            screen.tap("Save", -1)
            val entries = settings().getJSONObject("stt").getJSONArray("entries")
            // The new provider lands second, after the built-in Local entry.
            assertEquals("SelfHosted", entries.getJSONObject(1).getString("kind"))

            screen.tap("Test", -1)
            // waitFor idles the screen on each poll until a text starting with "Passed in"
            // appears.
            waitFor { screen.idle(1); screen.texts().firstOrNull { it.startsWith("Passed in") } }
            assertTrue(screen.shows("HTTP 200 · whisper-1"))

            // Dragging the first handle down by 100 swaps the two entries.
            screen.drag("Drag to reorder", 100f, 0)
            val kinds = settings().getJSONObject("stt").getJSONArray("entries").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("kind") } }
            assertEquals(listOf("SelfHosted", "Local"), kinds)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun dragsReadTheCurrentOrderAndADeepLinkScrollsAnOpenScreen() {
        // Builds a chain whose ids and kinds are the given names, each with model m and the same
        // local URL.
        fun chain(vararg kinds: String) = JSONObject().put("entries", JSONArray(kinds.map {
            JSONObject().put("id", it).put("kind", it).put("model", "m").put("url", "http://127.0.0.1:1")
        }))
        CoreBridge.putSettings(settings().put("stt", chain("Local", "SelfHosted", "OpenAI")).put("llm", chain("Ollama", "Groq", "Local")))
        fun order(key: String) = settings().getJSONObject(key).getJSONArray("entries").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("kind") } }
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        val screen = Screen(controller.get()).also { it.idle() }
        // An entry without "enabled" counts as on.
        fun enabled(key: String) = settings().getJSONObject(key).getJSONArray("entries").let { a -> (0 until a.length()).map { a.getJSONObject(it).optBoolean("enabled", true) } }
        screen.tap("Speech")
        // Turning off the first and third speech entries leaves only the middle one on.
        screen.tap("Use for speech", 0); screen.tap("Use for speech", 2)
        assertEquals(listOf(false, true, false), enabled("stt"))
        // The first entry is turned back on. Dragging the third up by 100 moves it one place, and
        // dragging the second down by 100 moves it back. Each drag must start from the order saved
        // by the one before.
        screen.tap("Use for speech", 0)
        screen.drag("Drag to reorder", -100f, 2)
        assertEquals(listOf("Local", "OpenAI", "SelfHosted"), order("stt"))
        screen.drag("Drag to reorder", 100f, 1)
        assertEquals(listOf("Local", "SelfHosted", "OpenAI"), order("stt"))
        screen.tap("Cleanup")
        // The second cleanup entry, Groq, is turned off, and dragging Local up by 300 moves it to
        // the top.
        screen.tap("Use for cleanup", 1)
        screen.drag("Drag to reorder", -300f, 2)
        assertEquals(listOf("Local", "Ollama", "Groq"), order("llm"))
        // The enabled flags move with their entries. OpenAI stays off in last place in speech, and
        // Groq stays off in last place in cleanup.
        assertEquals(listOf(true, true, false), enabled("stt"))
        assertEquals(listOf(true, true, false), enabled("llm"))

        screen.tap("Setup")
        // newIntent delivers the deep link to the activity that is already open.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra(ModelDownloadSchedule.EXTRA_TARGET, "llm"))
        screen.idle()
        assertTrue(screen.shows("On-device cleanup models"))
        screen.tap("Setup"); screen.tap("Cleanup")
        // After leaving Cleanup and returning, the card is not shown again, so the link target is
        // consumed once.
        assertFalse("the link is used once", screen.shows("On-device cleanup models"))
    }

    @Test
    fun deepLinkOpensTheLocalCardAndResumePromotesABootSync() {
        // A pending boot sync, with sync and start on boot enabled, must start SyncService when
        // the activity opens, and the pending mark is cleared.
        BootReceiver.markSyncBootPending(app, 1)
        CoreBridge.putSettings(settings().put("sync", JSONObject().put("enabled", true).put("start_on_boot", true)))
        val (activity, screen) = open(Intent(app, MainActivity::class.java).putExtra(ModelDownloadSchedule.EXTRA_TARGET, "llm"))
        // The deep link target "llm" opens the Cleanup tab on the on-device models card.
        assertEquals(MainActivity.TAB_CLEANUP, activity.tab.intValue)
        assertTrue(screen.shows("On-device cleanup models"))
        assertEquals(SyncService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertFalse(BootReceiver.isSyncBootPending(app))

        // An unpinned model cannot be downloaded; an installed one runs its self-test.
        assertTrue(screen.shows("No checksum is pinned"))
        assertFalse("Download" in screen.texts())
        // Writing a file at the path llmTaskFileFor gives makes that LiteRT-LM entry count as
        // installed.
        val lm = llmManifest(app).first { it.runtime == LocalLlmManager.RUNTIME_LITERTLM }
        MainActivity.llmTaskFileFor(app.filesDir, lm).apply { parentFile!!.mkdirs(); writeText("weights") }
        // Changing the think budget from Off to 512 tokens is saved under the model id.
        screen.tap("Off", 0); screen.tap("512 tokens")
        assertEquals(512, LocalKeepWarm.readThinkBudget(app.getSharedPreferences("mw_state", 0), lm.id))
        screen.tap("Test", -1)
        waitFor { screen.idle(1); screen.texts().firstOrNull { it.startsWith("Self-test passed") } }
    }

    @Test
    fun localSttRowsSelectAndDeleteWithFallback() {
        val (_, screen) = open()
        screen.tap("Speech")
        assertTrue(LocalSttModels.MODELS.all { screen.shows(it.name) })
        // findById(null) gives the default entry.
        val default = LocalSttModels.findById(null)
        val other = LocalSttModels.MODELS.first { it.id == "whisper-tiny" }
        for (e in listOf(default, other)) {
            // Writing every listed file makes both entries count as installed. Switching tabs away
            // and back refreshes the rows.
            val dir = LocalSttModels.dirFor(app.filesDir, e).apply { mkdirs() }
            e.files.forEach { File(dir, it.name).writeText("x") }
        }
        screen.tap("Cleanup"); screen.tap("Speech")
        // The first Use button selects whisper-tiny.
        screen.tap("Use", 0)
        assertEquals(other.id, LocalStt.selectedEntry(app.getSharedPreferences("mw_state", 0)).id)
        screen.tap("Unload at once", 1)
        // Unload at once stores a keep time of 0, and the default of -5 shows a value was written.
        assertEquals(0L, LocalKeepWarm.readKeepSecs(app.getSharedPreferences("mw_state", 0), "stt", other.id, -5L))

        // Deleting the selected model removes its files and falls back to the default, with a
        // message naming it.
        screen.tap("Delete", 1)
        screen.tap("Delete", -1)
        assertFalse(LocalSttModels.isInstalled(app.filesDir, other))
        assertEquals(default.id, LocalStt.selectedEntry(app.getSharedPreferences("mw_state", 0)).id)
        assertTrue(screen.shows("now using ${default.name}"))
    }

    @Test
    fun devicesSyncSwitchesPeersAndAdd() {
        // Joins any thread named mw-startup before the store file is edited and the core reopened.
        Thread.getAllStackTraces().keys.filter { it.name == "mw-startup" }.forEach { it.join() }
        val store = File(app.filesDir, "galverex_core.json")
        // Seeds a pending peer into the core's JSON store. Reopening the core with the keystore
        // key loads it.
        val peers = JSONArray().put(JSONObject().put("node_id", "tab-9").put("name", "Tablet").put("pending", true))
        store.writeText(JSONObject(store.readText()).put("peers", peers).toString())
        CoreBridge.open(app.filesDir.absolutePath, KeystoreKey.getOrCreateHex(app)).getOrThrow()

        val (_, screen) = open()
        screen.tap("Devices")
        // Turning LAN sync on saves the setting and starts SyncService. The boot switch then turns
        // start_on_boot off.
        screen.tap("LAN sync")
        assertTrue(settings().getJSONObject("sync").getBoolean("enabled"))
        assertEquals(SyncService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        screen.tap("Start sync at boot")
        assertFalse(settings().getJSONObject("sync").getBoolean("start_on_boot"))

        assertTrue(screen.shows("Requests"))
        // Accepting moves the request to Trusted, and syncing that peer records last_sync.
        screen.tap("Accept")
        assertTrue(screen.shows("Trusted"))
        screen.tap("Sync", 0)
        assertTrue(JSONArray(CoreBridge.syncPeersRaw()).getJSONObject(0).has("last_sync"))

        screen.tap("Add device")
        // Send request stays disabled until a device id and address are typed.
        assertFalse(screen.isEnabled("Send request"))
        screen.type("Device id", "pc-1")
        screen.type("Address (host:port)", "127.0.0.1:47300")
        screen.tap("Send request")
        assertTrue(screen.shows("Waiting for the other device"))
    }

    @Test
    fun settingsRowsSaveToTheCoreAndTakeEffect() {
        // Started so that the unified card exists and can be checked after the toggles.
        Robolectric.setupService(OverlayService::class.java)
        val (_, screen) = open()
        // Each tapped row flips one stored preference: follow keyboard on, the mode set to Push,
        // and all five card flags off.
        screen.tap("Shows while a text field has focus")
        screen.tap("Hold to talk")
        listOf("Keep the waiting mic's card", "Keep the card while recording", "Show transcription progress",
            "Keep the sync card", "Show sync progress").forEach { screen.tap(it) }
        val prefs = settings().getJSONObject("preferences")
        assertTrue(prefs.getBoolean("float_follow_keyboard"))
        assertEquals("Push", prefs.getString("dictation_mode"))
        for (key in listOf(NotifPolicy.KEY_IDLE_ONGOING, NotifPolicy.KEY_REC_ONGOING, NotifPolicy.KEY_WORK_PROGRESS,
                NotifPolicy.KEY_SYNC_ONGOING, NotifPolicy.KEY_SYNC_PROGRESS)) assertFalse(key, prefs.getBoolean(key))
        val card = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(NotifPolicy.UNIFIED_NOTIF_ID)
        // With the card preferences off, the posted card must not carry FLAG_ONGOING_EVENT.
        assertEquals("the float's card can be swiped away", 0, card.flags and Notification.FLAG_ONGOING_EVENT)

        screen.tap("Speech")
        screen.type("Language", "es")
        screen.tap("Save")
        assertEquals("es", settings().getJSONObject("stt").getString("language"))

        // Retry attempt 2 of BootReceiver.MAX_RETRIES must be shown on the Devices tab.
        CoreBridge.putSettings(settings().put("sync", JSONObject().put("enabled", true).put("start_on_boot", true)))
        BootReceiver.markSyncBootPending(app, 2)
        screen.tap("Devices")
        assertTrue(screen.shows("Sync waiting for retry/unlock (attempt 2/${BootReceiver.MAX_RETRIES})."))
    }

    @Test
    fun historyListsDeletesClearsAndPurgesAndActivityCountsIt() {
        Thread.getAllStackTraces().keys.filter { it.name == "mw-startup" }.forEach { it.join() }
        val store = File(app.filesDir, "galverex_core.json")
        // Three entries aged 0, 1 and 10 days, each 6,000 ms long, with their text used as the
        // uuid.
        val now = System.currentTimeMillis()
        val history = JSONArray(listOf("two words" to 0L, "three more words" to 1L, "ten days ago" to 10L).map { (text, days) ->
            JSONObject().put("uuid", text).put("ts", now - days * 86_400_000L).put("text", text).put("engine", "OpenAI").put("duration_ms", 6_000)
        })
        store.writeText(JSONObject(store.readText()).put("history", history).toString())
        CoreBridge.open(app.filesDir.absolutePath, KeystoreKey.getOrCreateHex(app)).getOrThrow()

        val (_, screen) = open()
        screen.tap("History")
        assertTrue(screen.shows("3 dictations") && screen.shows("ten days ago"))
        // Text that is not a number is rejected. A value of 7 then deletes only the 10-day entry.
        screen.type("Days to keep", "a week")
        screen.tap("Delete older")
        assertTrue(screen.shows("Enter a whole number of days"))
        screen.type("Days to keep", "7")
        screen.tap("Delete older")
        assertTrue(screen.shows("Deleted 1 older dictations"))
        assertFalse(screen.shows("ten days ago"))
        // Deleting the first row after confirming leaves one dictation.
        screen.tap("Delete", 0)
        screen.tap("Delete", -1)
        assertTrue(screen.shows("1 dictations"))

        screen.tap("Activity")
        assertTrue(screen.texts().toString(), screen.shows("Dictations: 1"))
        // 30 fits the remaining "three more words": 3 words in 6,000 ms, which is 0.1 minute.
        assertTrue(screen.shows("Words per minute: 30"))
        // Exactly seven lines must show a date followed by a colon.
        assertEquals(7, screen.texts().count { Regex("""\d{4}-\d\d-\d\d: .*""").matches(it) })

        screen.tap("History")
        // Clear all also needs confirmation, and afterwards Activity reports zero dictations.
        screen.tap("Clear all")
        screen.tap("Delete", -1)
        assertTrue(screen.shows("History cleared") && screen.shows("0 dictations"))
        screen.tap("Activity")
        assertTrue(screen.shows("Dictations: 0"))
    }

    @Test
    fun floatSwitchAsksForTheOverlayThenStartsTheMic() {
        // Without overlay permission, the switch explains why, sets overlayDenied and leaves
        // float_enabled false.
        ShadowSettings.setCanDrawOverlays(false)
        val (activity, screen) = open()
        screen.tap("Floating mic is off")
        assertTrue(screen.shows("permission to draw over other apps"))
        assertTrue(FloatState.overlayDenied)
        assertFalse(settings().getJSONObject("preferences").getBoolean("float_enabled"))

        ShadowSettings.setCanDrawOverlays(true)
        // Incrementing resumes stands for the activity resuming after the permission was granted.
        activity.resumes.intValue++
        screen.idle()
        screen.tap("Floating mic is off")
        assertTrue(settings().getJSONObject("preferences").getBoolean("float_enabled"))
        assertFalse(FloatState.overlayDenied)
        // With permission, the switch saves the preference, clears overlayDenied and starts
        // OverlayService.
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(screen.shows("Accessibility service: off"))
    }
}
