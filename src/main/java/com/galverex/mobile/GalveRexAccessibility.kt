package com.galverex.mobile

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.InputMethod
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.provider.Settings
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo

// Accessibility service that tracks text focus and keyboard visibility for the float, and
// commits the final dictated text into the focused editable field (direct or paste fallback).
class GalveRexAccessibility : AccessibilityService() {
    private val focusHandler = Handler(Looper.getMainLooper())
    private val contentFocusCheck = Runnable { syncFocus() }

    override fun onServiceConnected() {
        live = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        focusHandler.removeCallbacks(contentFocusCheck)
        // Only the instance currently published clears the shared state, so a stale instance
        // unbinding after a newer one connected leaves that state alone.
        if (live === this) {
            live = null
            FloatState.keyboardVisible = false
            FloatState.hasTextFocus = false
            FloatState.refresh()
        }
        return super.onUnbind(intent)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        val e = event ?: return
        when (e.eventType) {
            AccessibilityEvent.TYPE_VIEW_CLICKED,
            AccessibilityEvent.TYPE_VIEW_FOCUSED,
            AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED,
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
            AccessibilityEvent.TYPE_WINDOWS_CHANGED -> syncFocus()
            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED -> {
                // Debounced: content changes arrive in bursts, so coalesce them into one check.
                focusHandler.removeCallbacks(contentFocusCheck)
                // Each content change cancels the pending check and reschedules it 32 ms out, so a
                // burst yields one syncFocus after its last event.
                focusHandler.postDelayed(contentFocusCheck, 32L)
            }
            else -> Unit
        }
    }

    override fun onInterrupt() {}

    companion object {
        /**
         * Volatile so a service set or cleared in the service callbacks is seen by readers on any
         * thread.
         */
        @Volatile
        var live: GalveRexAccessibility? = null
            private set

        fun isOn(ctx: Context): Boolean {
            // Matched by substring against the enabled-services setting, e.g.
            // "<package>/com.galverex.mobile.GalveRexAccessibility".
            val expected = ctx.packageName + "/" + GalveRexAccessibility::class.java.name
            return try {
                Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                    ?.contains(expected) == true
            } catch (e: Exception) {
                // A setting that cannot be read counts as not enabled.
                false
            }
        }

        // Recompute the field-driven float states (focused editable field / visible input window)
        // and publish them only when they change. Idempotent; reads the ACTIVE window, not the
        // IME's own window, so it sees the real app field.
        fun syncFocus() {
            // Both default to false, so with no live service or a failing query the float sees no
            // focus and no keyboard.
            var focused = false
            var keyboard = false
            try {
                live?.rootInActiveWindow?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)?.let {
                    if (it.isEditable) focused = true
                }
            } catch (e: Exception) { }
            try {
                live?.windows?.let { ws ->
                    keyboard = ws.any { w ->
                        val r = android.graphics.Rect()
                        w.getBoundsInScreen(r)
                        @Suppress("DEPRECATION")
                        val isIme = w.type == AccessibilityWindowInfo.TYPE_INPUT_METHOD
                        // An input-method window with empty bounds is treated as hidden.
                        isIme && !r.isEmpty
                    }
                }
            } catch (e: Exception) { }
            // Publishing only on change keeps repeated event bursts from refreshing the float.
            if (focused != FloatState.hasTextFocus || keyboard != FloatState.keyboardVisible) {
                FloatState.hasTextFocus = focused
                FloatState.keyboardVisible = keyboard
                FloatState.refresh()
            }
        }

        // Whether the commit clipboard entry is marked sensitive (API 33+, EXTRA_IS_SENSITIVE) so
        // the OS clipboard overlay hides it. Pure & testable; the API floor lives here.
        fun shouldMarkSensitive(sdkInt: Int): Boolean = sdkInt >= Build.VERSION_CODES.TIRAMISU

        // The field's real content, or "" when the "text" is just the field's placeholder.
        fun withoutHint(existing: String, hint: String?): String =
            if (!hint.isNullOrEmpty() && existing == hint) "" else existing

        // Where the dictated text goes: at the end of the field it is space-joined when both
        // segments are word-like; with the caret or a selection elsewhere it is inserted as-is.
        fun pasteInsert(existing: String, selStart: Int, selEnd: Int, insert: String): String {
            // With nothing to insert or an empty field, no separator is added.
            if (insert.isEmpty() || existing.isEmpty()) return insert
            // An out-of-range selection is treated as being at the end.
            val validSel = selStart in 0..selEnd && selEnd <= existing.length
            // An invalid selection such as (-1,-1) counts as at end.
            val atEnd = (selStart == existing.length && selEnd == existing.length) || !validSel
            if (!atEnd) return insert // mid-text caret / selection: insert as-is
            // Whitespace already on either side means no extra space.
            if (existing.last().isWhitespace() || insert.first().isWhitespace()) return insert
            // Example: "hello" plus "world" with the caret at 5 gives " world"; "hi." plus "ok"
            // stays "ok" since '.' is not a letter or digit.
            return if (existing.last().isLetterOrDigit() && insert.first().isLetterOrDigit())
                " $insert" else insert
        }

        // Run one bounded paste transaction: publish the transcription, paste it, then restore
        // the user's prior clip (or clear the clipboard if it was empty). If publishing or pasting
        // fails after the clipboard was overwritten, the clipboard is cleared so the transcription
        // isn't left on it, and false is returned. Generic so the logic is unit-tested without the
        // Android ClipboardManager.
        internal fun <C> withTranscriptionClip(
            capturePrior: () -> C?,
            priorCount: (C) -> Int,
            publish: () -> Unit,
            doPaste: () -> Boolean,
            restore: (C) -> Unit,
            clear: () -> Unit,
        ): Boolean {
            // A failed capture is treated as no prior clip, so the clipboard is cleared
            // afterwards.
            val prior = try { capturePrior() } catch (_: Exception) { null }
            var overwrote = false
            // overwrote is set only after publish returns, so a failing publish leaves the user's
            // clip untouched.
            val ok = try { publish(); overwrote = true; doPaste() }
            catch (e: Exception) {
                if (overwrote) try { clear() } catch (_: Exception) {}; return false
            }
            try {
                // A prior clip with no items is cleared rather than restored.
                if (prior != null && priorCount(prior) > 0) restore(prior) else clear()
            } catch (_: Exception) { }
            // The result reflects only the paste; a failing restore or clear does not change it.
            return ok
        }

        fun commit(text: String): Boolean {
            val s = live
            if (s == null) {
                Log.i("MwCommit", "commit no-service insertLen=" + text.length)
                return false
            }
            // Empty text counts as success with nothing inserted.
            if (text.isEmpty()) {
                Log.i("MwCommit", "commit drop-empty")
                return true
            }
            return try {
                val root = s.rootInActiveWindow
                if (root == null) {
                    Log.i("MwCommit", "commit no-root insertLen=" + text.length)
                    return false
                }
                val node = root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
                if (node == null) {
                    Log.i("MwCommit", "commit no-focus insertLen=" + text.length)
                    return false
                }
                if (!node.isEditable) {
                    Log.i("MwCommit", "commit not-editable")
                    return false
                }

                // Placeholder-aware: treat the hint text as an empty field.
                val rawExisting = node.text?.toString() ?: ""
                // A hintText read that throws is treated as no hint.
                val hint = try { node.hintText?.toString() } catch (_: Exception) { null }
                val existing = withoutHint(rawExisting, hint)
                val selS = node.textSelectionStart
                val selE = node.textSelectionEnd
                val payload = pasteInsert(existing, selS, selE, text)
                Log.i("MwCommit",
                    "commit before len=${existing.length} sel=($selS,$selE) insertLen=${text.length} payloadLen=${payload.length} path=resolve")

                // Direct path: IME owns the focused field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val input = s.inputMethod
                    val connection: InputMethod.AccessibilityInputConnection? =
                        input?.currentInputConnection
                    val editor = input?.currentInputEditorInfo
                    // Commits directly only when the input editor's package matches the focused
                    // node's package; otherwise it falls through to the clipboard paste.
                    if (input != null && input.currentInputStarted && connection != null &&
                        editor?.packageName == node.packageName?.toString()
                    ) {
                        // newCursorPosition=1 leaves the caret AFTER the inserted text.
                        connection.commitText(payload, 1, null)
                        Log.i("MwCommit", "commit direct insertLen=${payload.length}")
                        // Returns true without re-reading the field.
                        return true
                    }
                }

                // Clipboard paste fallback.
                val ok = try {
                    val cm = s.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("mw-transcription", payload)
                    // Mark it sensitive so the OS clipboard overlay hides it (API 33+).
                    if (shouldMarkSensitive(Build.VERSION.SDK_INT)) {
                        // Extras are set before publishing so the sensitive flag travels with the
                        // clip.
                        clip.description.extras = PersistableBundle().apply {
                            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                        }
                    }
                    // Publish the transcription + paste, then restore the prior clip via the
                    // tested helper.
                    withTranscriptionClip(
                        capturePrior = { cm.primaryClip },
                        priorCount = { it.itemCount },
                        publish = { cm.setPrimaryClip(clip) },
                        doPaste = { node.performAction(AccessibilityNodeInfo.ACTION_PASTE) },
                        restore = { prior -> cm.setPrimaryClip(prior) },
                        clear = { cm.clearPrimaryClip() },
                    )
                } catch (e: Exception) {
                    Log.i("MwCommit", "commit clip-fail: " + e.message)
                    return false
                }
                // Read only for the log line; the result is ok from the paste.
                val after = try {
                    root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)?.text?.toString()
                } catch (e: Exception) { null }
                Log.i("MwCommit", "commit result ok=$ok afterLen=${after?.length} path=clipboard")
                ok
            } catch (e: Exception) {
                // Any other failure reports false.
                false
            }
        }
    }
}
