package com.galverex.mobile

import android.content.Context

// Floating-mic overlay state plus pure layout/gesture predicates.
object FloatState {
    private const val PREFS = "mw_state"
    private const val KEY_IME_ACTIVE = "ime_active"

    val LEGACY_GENERIC_MIC_FILL = -10006364

    /**
     * Volatile makes single writes visible across threads. Read-modify-write sequences are still
     * not atomic.
     */
    @Volatile var imeActive: Boolean = false
    @Volatile var hasTextFocus: Boolean = false
    @Volatile var keyboardVisible: Boolean = false

    /** Invoked by [refresh] whenever the overlay state changes. */
    @Volatile var onChange: (() -> Unit)? = null

    /**
     * Any exception from the listener is swallowed, so a failing onChange never reaches the code
     * that changed the state.
     */
    fun refresh() {
        try {
            onChange?.invoke()
        } catch (e: Exception) {
        }
    }

    /** Updates the in-memory flag, persists it (best effort) and notifies [onChange]. */
    fun setImeActive(ctx: Context?, active: Boolean) {
        // The in-memory flag is set first, so it takes effect even when ctx is null or the write
        // fails.
        imeActive = active
        if (ctx != null) {
            try {
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_IME_ACTIVE, active).apply()
            } catch (e: Exception) {
            }
        }
        // The listener is called in every case, after the flag is set and any write is queued, so
        // it sees the new value.
        refresh()
    }

    /**
     * On any failure imeActive keeps its current value. A missing entry reads as false.
     */
    fun restoreImeActive(ctx: Context) {
        try {
            imeActive = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_IME_ACTIVE, false)
        } catch (e: Exception) {
        }
    }

    /**
     * A null persisted value defers to memory: (null, true) gives true, while (false, true) gives
     * false.
     */
    fun resolveImeActive(persisted: Boolean?, memActive: Boolean): Boolean =
        HardeningGuards.resolveImeActive(persisted, memActive)

    /** Per-phase colors and alpha of the recording-window mic. */
    data class MicChrome(
        val bgColor: Int,
        val bgEndColor: Int,
        val strokeColor: Int,
        val glowColor: Int,
        val alpha: Float,
    )
    /**
     * The when has no else, so a new Dictation.State will not compile until it is given chrome
     * here. Only WORKING is dimmed, to 0.6 alpha.
     */
    fun micChrome(state: Dictation.State): MicChrome = when (state) {
        Dictation.State.IDLE -> MicChrome(
            bgColor = 0xFF4A2B8A.toInt(), bgEndColor = 0xFF2E1A57.toInt(),
            strokeColor = 0xFFD6C6F5.toInt(), glowColor = 0x4D4A2B8A,
            alpha = 1.0f,
        )
        Dictation.State.RECORDING -> MicChrome(
            bgColor = 0xFFB3261E.toInt(), bgEndColor = 0xFF7A1A14.toInt(),
            strokeColor = 0xFFFFDAD6.toInt(), glowColor = 0x59B3261E,
            alpha = 1.0f,
        )
        Dictation.State.WORKING -> MicChrome(
            bgColor = 0xFF2E1A57.toInt(), bgEndColor = 0xFF1D1038.toInt(),
            strokeColor = 0xFF9C8DC4.toInt(), glowColor = 0x402E1A57,
            alpha = 0.6f,
        )
    }

    /** STOP cancels while recording or working; nothing to stop when idle. */
    enum class StopAction { CANCEL, NONE }
    fun stopAction(state: Dictation.State): StopAction = when (state) {
        Dictation.State.RECORDING, Dictation.State.WORKING -> StopAction.CANCEL
        Dictation.State.IDLE -> StopAction.NONE
    }

    /** Grip gesture: downward drag past threshold arms cancel while active. */
    fun shouldCancelOnGripDragDown(dyPx: Float, thresholdPx: Float, active: Boolean): Boolean =
        active && dyPx >= thresholdPx

    data class HitRectF(val left: Float, val top: Float, val right: Float, val bottom: Float)
    /**
     * All four edges are inclusive, so a drop exactly on the border counts as a drop on cancel.
     */
    fun isDropOnCancel(x: Float, y: Float, stop: HitRectF): Boolean =
        x >= stop.left && x <= stop.right && y >= stop.top && y <= stop.bottom

    /**
     * Y-offset for the visualizer pill: the LARGER of [imeBottomPx] and
     * [navBottomPx], plus [marginPx].
     */
    fun vizPillYOffset(imeBottomPx: Int, navBottomPx: Int, marginPx: Int): Int =
        maxOf(imeBottomPx, navBottomPx) + marginPx

    fun shouldShowMoveHint(hasSeenHint: Boolean): Boolean =
        !hasSeenHint

    /** Set once the overlay permission has been denied in this process. */
    @Volatile var overlayDenied: Boolean = false

    /**
     * Always returns true after setting the flag.
     */
    fun recordOverlayDenial(): Boolean {
        overlayDenied = true
        return true
    }

    fun clearOverlayDenied() { overlayDenied = false }

    /**
     * Show the bubble when the float is enabled, the IME is not active,
     * accessibility is on, and either the keyboard is visible (when following
     * the keyboard) or a text field has focus.
     */
    fun shouldShowBubble(floatEnabled: Boolean,
                         imeActive: Boolean,
                         a11yOn: Boolean,
                         hasTextFocus: Boolean,
                         followKeyboard: Boolean = false,
                         keyboardVisible: Boolean = false): Boolean =
        floatEnabled && !imeActive && a11yOn && (if (followKeyboard) keyboardVisible else hasTextFocus)

    /**
     * Default press delay and the allowed choices; unknown stored values fall
     * back to the default.
     */
    const val PRESS_DELAY_DEFAULT_MS: Int = 50
    /**
     * Only these exact values are accepted. Any other stored value maps to the default.
     */
    val PRESS_DELAY_OPTIONS_MS = listOf(20, 35, 50, 80, 100, 150)
    /**
     * For example, stored 35 gives 35, while 40 or 0 gives 50.
     */
    fun pressDelayMs(stored: Int): Int =
        if (stored in PRESS_DELAY_OPTIONS_MS) stored else PRESS_DELAY_DEFAULT_MS

    /** Recording window height in dp; the grab row adds 14dp. */
    fun recordingWindowHeightDp(grab: Boolean): Int =
        (if (grab) 14 else 0) + (112 + 42)

    /** Mic-on window opacity, clamped to 30..100 percent. */
    fun overlayWindowOpacity(percent: Int): Float =
        (percent.coerceIn(30, 100)) / 100f

    /** Keep the screen awake only while recording. */
    fun keepsScreenOn(state: Dictation.State): Boolean =
        state == Dictation.State.RECORDING

    /** STOP button is visible only while actually capturing. */
    fun isStopVisible(state: Dictation.State): Boolean =
        state == Dictation.State.RECORDING

    fun isProcessing(state: Dictation.State): Boolean =
        state == Dictation.State.WORKING

    fun isRecording(state: Dictation.State): Boolean =
        state == Dictation.State.RECORDING

    /** Snap to the nearer horizontal edge. */
    fun snapToEdge(x: Int, minX: Int, maxX: Int): Int {
        // A degenerate or inverted range collapses to minX.
        if (maxX <= minX) return minX
        // A tie snaps to maxX: x=50 in 0..100 gives 100.
        return if (x - minX < maxX - x) minX else maxX
    }

    fun clampBubble(x: Int, y: Int, minX: Int, minY: Int,
                    maxX: Int, maxY: Int): Pair<Int, Int> {
        // coerceIn throws when min > max, so the bounds are ordered first. minX 100 with maxX 40
        // clamps into 40..100 instead of throwing.
        val cx = x.coerceIn(minX.coerceAtMost(maxX), maxX.coerceAtLeast(minX))
        val cy = y.coerceIn(minY.coerceAtMost(maxY), maxY.coerceAtLeast(minY))
        return cx to cy
    }

    /** Arm a move only on the handle and outside the touch slop. */
    fun shouldArmMove(movedPx: Float, slopPx: Float, onHandle: Boolean): Boolean =
        onHandle && movedPx > slopPx

    /** Drag-to-cancel magnitude: absolute when locked, downward-only otherwise. */
    fun holdGestureDistance(dy: Float, lockEnabled: Boolean): Float =
        if (lockEnabled) kotlin.math.abs(dy) else dy.coerceAtLeast(0f)

    /** Magnet capture with separate capture/release radii. */
    fun magnetCaptured(distance: Float, captured: Boolean,
                       captureRadius: Float, releaseRadius: Float): Boolean =
        if (captured) distance <= releaseRadius else distance <= captureRadius

    /** Magnet release with separate release/recapture thresholds. */
    fun magnetReleased(travel: Float, released: Boolean,
                       releaseThreshold: Float, recaptureThreshold: Float): Boolean =
        if (released) travel > recaptureThreshold else travel > releaseThreshold

    /** Downward travel clamped to [0, maximum]. */
    fun holdCancelTravel(dy: Float, maximum: Float): Float =
        dy.coerceIn(0f, maximum)

    /** Cancel is armed once travel reaches the threshold. */
    fun holdCancelArmed(travel: Float, threshold: Float): Boolean =
        travel >= threshold

    /** Arms a free move once past the touch slop. */
    fun shouldArmFreeMove(movedPx: Float, slopPx: Float): Boolean =
        movedPx > slopPx
}
