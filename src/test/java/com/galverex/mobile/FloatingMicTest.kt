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
        ShadowAudioRecord.clearSource()
        NotifPolicy.UnifiedState.reset()
        FloatState.hasTextFocus = false
    }

    /** The microphone hears [speech], then silence, at the real 16 kHz pace. */
    private fun speak(speech: ShortArray) {
        var pos = 0
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                    Thread.sleep(sizeInShorts / 16L)
                    for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = if (pos < speech.size) speech[pos++] else 0
                    return sizeInShorts
                }
            }
        }
    }

    @Test
    fun heldMicDictatesIntoTheFocusedField() {
        val s = CoreBridge.getSettings().getOrThrow()
        s.getJSONObject("preferences").put("float_enabled", true)
        CoreBridge.putSettings(s)
        ShadowSettings.setCanDrawOverlays(true)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${GalveRexAccessibility::class.java.name}")
        installSttModel(app, LocalStt.moonshineEntry())

        // Another app's focused text field, whose paste inserts the clipboard's text.
        val root = AccessibilityNodeInfo.obtain()
        val field = AccessibilityNodeInfo.obtain().apply { isEditable = true; isFocused = true; text = "Note"; setTextSelection(4, 4) }
        shadowOf(root).addChild(field)
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        shadowOf(field).setOnPerformActionListener { action, _ ->
            if (action == AccessibilityNodeInfo.ACTION_PASTE) field.text = "${field.text}${clipboard.primaryClip!!.getItemAt(0).text}"
            true
        }
        val a11y = Robolectric.setupService(GalveRexAccessibility::class.java)
        shadowOf(a11y).setRootInActiveWindow(root)
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(a11y)

        val overlay = Robolectric.setupService(OverlayService::class.java)
        a11y.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED))
        val mic = waitFor { overlay.micBtn }
        assertTrue(shadowOf(overlay).lastForegroundNotification != null)

        speak(SampleSpeech.loadAsset(app, SampleSpeech.EN_ASSET)!!)
        val t = SystemClock.uptimeMillis()
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        waitFor { (NotifPolicy.UnifiedState.floatState == Dictation.State.RECORDING).takeIf { it } }
        Thread.sleep(2_600)
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t + 2_600, MotionEvent.ACTION_UP, 10f, 10f, 0))

        val typed = waitFor(300) { field.text.toString().takeIf { it.length > "Note".length } }
        assertTrue(typed, typed.matches(Regex("Note [a-z ]+")))
        assertEquals("the user's empty clipboard is left empty", null, clipboard.primaryClip?.getItemAt(0)?.text?.toString()?.ifEmpty { null })
    }
}
