package com.galverex.mobile

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.view.View
import androidx.core.content.ContextCompat

/**
 * Toggle pill width from these: 63 + 2 × (52 + 12) − 19 = 172 dp.
 */
const val BUBBLE_MIC_ELEVATION_DP = 6
const val BUBBLE_SPINNER_ELEVATION_DP = 8
const val GRIP_CANCEL_DY_DP = 48
const val TOGGLE_CONTROL_DP = 52
const val TOGGLE_WAVE_GAP_DP = 12
const val TOGGLE_CANCEL_INNER_INSET_DP = 19
const val VIZ_BARS_H_DP = 24
const val VIZ_H_DP = 36
const val VIZ_MARGIN_DP = 16
const val VIZ_W_DP = 108

/** Minimum touch target (dp) for the × stop button. */
const val STOP_TARGET_DP = 48

/** Visual size (dp) the × glyph is centered in. */
const val STOP_VISUAL_DP = 32

/** Waveform: 11 bars, 3dp wide, 3dp gap. */
const val VIZ_BAR_COUNT = 11
/**
 * Eleven bars give 11×3 + 10×3 = 63 dp of content, leaving (108 − 63) / 2 = 22.5 dp on each side
 * of the pill.
 */
const val VIZ_BAR_W_DP = 3
const val VIZ_BAR_GAP_DP = 3

/** Hint bubble padding (dp). */
const val HINT_PAD_H_DP = 14
const val HINT_PAD_V_DP = 10

/** Hint bubble offset from main bubble edges (dp). */
const val HINT_MARGIN_DP = 16

const val HINT_TIMEOUT_MS = 6_000L

// Surface every real failure; only suppress the too-short / silence /
// empty-transcript notes.
internal fun shouldSurfaceError(msg: String): Boolean =
    !msg.contains("too short") &&
        !msg.contains("silence") &&
        !msg.contains("empty transcript")

internal fun onErrorLogMessage(msg: String): String = "onError: $msg"

/**
 * Center a hint bubble of [hintWPx] on [bubbleCxPx], clamped so it stays
 * within [minXPx, maxXPx].
 */
internal fun moveHintX(bubbleCxPx: Int, hintWPx: Int, minXPx: Int, maxXPx: Int): Int {
    // Taking the min keeps lo ≤ hi even when the bounds arrive swapped, so coerceIn below never
    // throws.
    val lo = minOf(minXPx, maxXPx)
    // A hint wider than the range would make hi < lo. Raising hi to lo pins it to the left edge,
    // e.g. w=200, min=0, max=150 gives x=0.
    val hi = (maxXPx - hintWPx).coerceAtLeast(lo)
    return (bubbleCxPx - hintWPx / 2).coerceIn(lo, hi)
}

/**
 * Place the hint below [bubbleYPx]+[bubbleHPx]+[marginPx]; flip above if it
 * would overflow [screenHPx]. Result never negative.
 */
internal fun moveHintY(
    bubbleYPx: Int,
    bubbleHPx: Int,
    hintHPx: Int,
    marginPx: Int,
    screenHPx: Int,
): Int {
    val below = bubbleYPx + bubbleHPx + marginPx
    // The hint flips above only when below would overflow. If neither side fits, it is clamped to
    // 0 and may overlap the bubble.
    return if (below + hintHPx <= screenHPx) below
    else (bubbleYPx - hintHPx - marginPx).coerceAtLeast(0)
}

/** Bar fill plus inter-bar gaps. */
internal fun vizBarsContentWidthDp(
    count: Int = VIZ_BAR_COUNT,
    barDp: Int = VIZ_BAR_W_DP,
    gapDp: Int = VIZ_BAR_GAP_DP,
): Int = if (count <= 0) 0 else (count * barDp) + ((count - 1) * gapDp)

/** Side margin of the bars inside the pill: (pill - content)/2. */
internal fun vizBarsSideMarginDp(
    pillDp: Int = VIZ_W_DP,
    contentDp: Int = vizBarsContentWidthDp(),
): Float = (pillDp - contentDp) / 2f

/** The waveform window docks at x=0 whichever side the bubble is on. */
internal fun vizWindowXForDock(dockedLeft: Boolean): Int = 0

/** Per-side growth needed to turn a [visualPx] box into a [targetPx] hit area. */
internal fun touchExpandPx(visualPx: Int, targetPx: Int): Int = (targetPx - visualPx) / 2

/** Moves every edge of [r] inward by [insetPx]; a negative inset grows it. */
internal fun expandHitRect(r: HitRect, insetPx: Int): HitRect =
    HitRect(r.left + insetPx, r.top + insetPx, r.right - insetPx, r.bottom - insetPx)

/** Every teardown step runs; the last flag follows [syncActive]. */
internal fun floatTeardownPlan(syncActive: Boolean): FloatTeardown =
    FloatTeardown(true, true, true, true, true, syncActive)

/** Waveform plus a control and gap on each side, less the cancel inset. */
internal fun togglePillWidthDp(): Int =
    vizBarsContentWidthDp() + 2 * (TOGGLE_CONTROL_DP + TOGGLE_WAVE_GAP_DP) - TOGGLE_CANCEL_INNER_INSET_DP

/** Left edge of the waveform inside the toggle pill. */
internal fun toggleWaveformLeftDp(dockedLeft: Boolean): Int =
    TOGGLE_CONTROL_DP + TOGGLE_WAVE_GAP_DP - (if (dockedLeft) 0 else TOGGLE_CANCEL_INNER_INSET_DP)

/**
 * With the default bars this is 63 + 76 = 139 dp.
 */
internal fun recordingCommonWidthDp(): Int = vizBarsContentWidthDp() + 76

/** The floating mic over other apps. */
class OverlayService : Service() {
    /** The level pill docks on the bubble's side and shows this much of its width (px). */
    var vizDockedLeft = true
    var vizVisibleWidth = 0f
    /** How far (px) the mic travels up to arm the lock. */
    var lockTravelDistance = 0f
    var micBtn: View? = null
    var lockArmed = false
    var cancelArmed = false

    fun dp(n: Int): Float = n * resources.displayMetrics.density

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun start(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, OverlayService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, OverlayService::class.java))
        }

        fun refreshNotif(ctx: Context) {
        }
    }
}
