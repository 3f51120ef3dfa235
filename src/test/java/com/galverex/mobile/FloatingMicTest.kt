/*
 * Runs the floating mic end to end under Robolectric. A fake focused field in another app, the
 * accessibility service and the overlay service are wired together, and the shadow microphone
 * plays recorded speech. The test holds the overlay's mic button and reads what the field ends up
 * holding. One test transcribes with an installed on-device model. The other points speech and
 * cleanup providers at a local HTTP server, then checks the requests it received, the typed text
 * and the history the core kept.
 */
package com.galverex.mobile

import android.accessibilityservice.AccessibilityService
import android.content.ClipboardManager
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.test.core.app.ApplicationProvider
import com.galverex.stubs.host.HostRunner
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSettings

@RunWith(HostRunner::class)
class FloatingMicTest {
    private val app = ApplicationProvider.getApplicationContext<GalveRexApp>()

    @After
    fun reset() {
        // The audio source, unified notification state and FloatState.hasTextFocus live outside
        // the test instance. They are reset so the next test starts clean.
        ShadowAudioRecord.clearSource()
        NotifPolicy.UnifiedState.reset()
        FloatState.hasTextFocus = false
    }

    /** The microphone hears [speech], then silence, at the real 16 kHz pace. */
    private fun speak(speech: ShortArray) {
        // The read position is shared across reads. Once speech is used up, every sample is zero.
        var pos = 0
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                    // Sleeps one millisecond per 16 samples, so audio arrives at 16 kHz real time.
                    // For example, a 1,600-sample read takes 100 ms.
                    Thread.sleep(sizeInShorts / 16L)
                    for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = if (pos < speech.size) speech[pos++] else 0
                    return sizeInShorts
                }
            }
        }
    }

    /** The floating mic over another app's focused field holding "Note": each of [speeches] is
     *  said while the mic is held; returns what the field then holds after each. */
    private fun dictateIntoTheFocusedField(vararg speeches: ShortArray): List<String> {
        // Enables the float preference, overlay permission and this app's accessibility service
        // before either service starts.
        val s = CoreBridge.getSettings().getOrThrow()
        s.getJSONObject("preferences").put("float_enabled", true)
        CoreBridge.putSettings(s)
        ShadowSettings.setCanDrawOverlays(true)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${GalveRexAccessibility::class.java.name}")

        // Another app's focused text field, whose paste inserts the clipboard's text.
        val root = AccessibilityNodeInfo.obtain()
        val field = AccessibilityNodeInfo.obtain().apply { isEditable = true; isFocused = true }
        shadowOf(root).addChild(field)
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        // Paste appends the clipboard's first item, so text only reaches the field through the
        // clipboard. The listener reports every action as handled.
        shadowOf(field).setOnPerformActionListener { action, _ ->
            if (action == AccessibilityNodeInfo.ACTION_PASTE) field.text = "${field.text}${clipboard.primaryClip!!.getItemAt(0).text}"
            true
        }
        val a11y = Robolectric.setupService(GalveRexAccessibility::class.java)
        shadowOf(a11y).setRootInActiveWindow(root)
        // onServiceConnected is protected, so reflection invokes it the way the system would after
        // binding.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(a11y)

        val overlay = Robolectric.setupService(OverlayService::class.java)
        // After the focus event, waitFor polls until the overlay's mic button exists. A foreground
        // notification must already be posted.
        a11y.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED))
        val mic = waitFor { overlay.micBtn }
        assertTrue(shadowOf(overlay).lastForegroundNotification != null)

        return speeches.map { speech ->
            field.text = "Note"; field.setTextSelection(4, 4)
            speak(speech)
            val t = SystemClock.uptimeMillis()
            // The down event starts the hold. Waiting for RECORDING makes the 2.6 s sleep count as
            // recorded speech, and the up event is timed 2,600 ms after the down.
            mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
            waitFor { (NotifPolicy.UnifiedState.floatState == Dictation.State.RECORDING).takeIf { it } }
            Thread.sleep(2_600)
            mic.dispatchTouchEvent(MotionEvent.obtain(t, t + 2_600, MotionEvent.ACTION_UP, 10f, 10f, 0))
            // Waits for the float to return to IDLE once transcription and paste are done.
            waitFor(300) { (NotifPolicy.UnifiedState.floatState == Dictation.State.IDLE).takeIf { it } }
            // The clipboard used for pasting must be empty again afterwards, and an empty string
            // counts as empty.
            assertEquals("the user's empty clipboard is left empty", null, clipboard.primaryClip?.getItemAt(0)?.text?.toString()?.ifEmpty { null })
            field.text.toString()
        }
    }

    @Test
    fun heldMicDictatesIntoTheFocusedField() {
        installSttModel(app, LocalStt.moonshineEntry())
        val typed = dictateIntoTheFocusedField(SampleSpeech.loadAsset(app, SampleSpeech.EN_ASSET)!!).single()
        // The field must hold "Note", a space, then lowercase words, so the insert added a
        // separating space.
        assertTrue(typed, typed.matches(Regex("Note [a-z ]+")))
    }

    @Test
    fun withNoOnDeviceModelTheServerTranscribesTheCoreCleansAndKeepsIt() {
        // Port 0 lets the system pick a free port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val asked = mutableListOf<String>()
        // One reply per transcription request, in order: the first speech, the Spanish round, then
        // a single space for the silent press.
        val heard = ArrayDeque(listOf("hello from the server", "hola", " "))
        server.createContext("/v1/") { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            // Reads the multipart "language" field, or null when the form has none.
            val language = Regex("name=\"language\"\r\n\r\n(\\w+)").find(body)?.groupValues?.get(1)
            asked += "${ex.requestURI.path} ${ex.requestHeaders.getFirst("Authorization")} $language"
            // A transcription request gets the next queued text only if its body holds WAV data
            // ("RIFF") and the model name, and otherwise gets "?". Any other path is answered as a
            // chat completion: the second message's content is capitalised and given a period, so
            // "hello from the server" becomes "Hello from the server.".
            val reply = when (ex.requestURI.path) {
                "/v1/audio/transcriptions" -> JSONObject().put("text", if ("RIFF" in body && "whisper-1" in body) heard.removeFirst() else "?")
                else -> JSONObject().put("choices", JSONArray().put(JSONObject().put("message", JSONObject()
                    .put("content", JSONObject(body).getJSONArray("messages").getJSONObject(1).getString("content").replaceFirstChar { it.uppercase() } + "."))))
            }.toString().toByteArray()
            ex.sendResponseHeaders(200, reply.size.toLong()); ex.responseBody.write(reply); ex.close()
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}/v1"
            val cleanup = JSONObject().put("kind", "Ollama").put("url", base).put("model", "m")
            // Local is listed first and SelfHosted second with key k1. The expected text shows the
            // SelfHosted entry transcribed and the Ollama-kind entry cleaned up.
            val stt = JSONObject().put("entries", JSONArray().put(JSONObject().put("kind", "Local"))
                .put(JSONObject().put("kind", "SelfHosted").put("url", base).put("model", "whisper-1").put("key", "k1")))
            CoreBridge.putSettings(CoreBridge.getSettings().getOrThrow().put("stt", stt)
                .put("llm", JSONObject().put("entries", JSONArray().put(cleanup))))
            val speech = SampleSpeech.loadAsset(app, SampleSpeech.EN_ASSET)!!
            assertEquals("Note Hello from the server.", dictateIntoTheFocusedField(speech).single())
            // Transcription carries Bearer k1 and no language, and the cleanup call carries no
            // Authorization header.
            assertEquals(listOf("/v1/audio/transcriptions Bearer k1 null", "/v1/chat/completions null null"), asked)
            val kept = (CoreBridge.dataOf(CoreBridge.nativeGetHistory(10)) as JSONArray).getJSONObject(0)
            assertEquals("Hello from the server.", kept.getString("text"))
            assertEquals("SelfHosted", kept.getString("engine"))
            // The newest history entry keeps the cleaned text and the transcribing engine. Its
            // duration is at least 2 s out of the 2.6 s hold.
            assertTrue(kept.getLong("duration_ms") >= 2_000)

            // Cleanup turned off and Spanish saved: the raw transcript is typed; a silent press keeps nothing.
            cleanup.put("enabled", false)
            CoreBridge.putSettings(CoreBridge.getSettings().getOrThrow().put("stt", stt.put("language", "es"))
                .put("llm", JSONObject().put("entries", JSONArray().put(cleanup))))
            // The second speech is empty, so that press records only silence and the field stays
            // "Note".
            assertEquals(listOf("Note hola", "Note"), dictateIntoTheFocusedField(speech, ShortArray(0)))
            // Every later request is a transcription with language es. distinct folds the repeated
            // lines into one.
            assertEquals(listOf("/v1/audio/transcriptions Bearer k1 es"), asked.drop(2).distinct())
            // The silent press's blank transcript adds no history, so only two entries exist.
            assertEquals(2, (CoreBridge.dataOf(CoreBridge.nativeGetHistory(10)) as JSONArray).length())
        } finally {
            server.stop(0)
        }
    }
}
