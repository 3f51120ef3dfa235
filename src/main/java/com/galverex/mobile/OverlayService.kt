/*
 * Runs a foreground service that keeps a draggable mic bubble over other apps while it is allowed
 * to show, and drives one Dictation through press, hold-to-lock, drag-to-cancel and toggled
 * recording before committing each result through the accessibility service. The top-level
 * functions hold the pure parts: hint placement, waveform and pill widths, touch-target growth,
 * the teardown plan and error filtering. Dictation callbacks and FloatState changes are posted to
 * the main Handler, where render() sets the mic look, hold targets, stop button, level pill and
 * notification from a single state. updateBubble() decides whether the bubble window exists, and
 * render() calls it again each time the state returns to IDLE.
 */
package com.galverex.mobile

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.TouchDelegate
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject

const val BUBBLE_MIC_ELEVATION_DP = 6
const val BUBBLE_SPINNER_ELEVATION_DP = 8
/**
 * Downward travel (dp) of the held mic that arms cancel; both holdCancelTravel and holdCancelArmed
 * measure against it.
 */
const val GRIP_CANCEL_DY_DP = 48
/**
 * Size (dp) of a side control in the toggle pill; the bubble window is this plus 12 dp wide.
 */
const val TOGGLE_CONTROL_DP = 52
const val TOGGLE_WAVE_GAP_DP = 12
/**
 * Subtracted once from the pill width, and from the waveform's left edge only when the bubble is
 * docked right.
 */
const val TOGGLE_CANCEL_INNER_INSET_DP = 19
const val VIZ_BARS_H_DP = 24
const val VIZ_H_DP = 36
const val VIZ_MARGIN_DP = 16
/**
 * With the default bars (11×3 + 10×3 = 63 dp), this 108 dp pill leaves 22.5 dp on each side of the
 * waveform.
 */
const val VIZ_W_DP = 108

/** Minimum touch target (dp) for the × stop button. */
const val STOP_TARGET_DP = 48

/** Visual size (dp) the × glyph is centered in. */
const val STOP_VISUAL_DP = 32

/** Waveform: 11 bars, 3dp wide, 3dp gap. */
const val VIZ_BAR_COUNT = 11
const val VIZ_BAR_W_DP = 3
const val VIZ_BAR_GAP_DP = 3

/** Hint bubble padding (dp). */
const val HINT_PAD_H_DP = 14
const val HINT_PAD_V_DP = 10

/** Hint bubble offset from main bubble edges (dp). */
const val HINT_MARGIN_DP = 16

/**
 * hideHint is posted with this delay each time a hint is shown.
 */
const val HINT_TIMEOUT_MS = 6_000L

// Surface every real failure; only suppress the too-short / silence /
// empty-transcript notes.
internal fun shouldSurfaceError(msg: String): Boolean =
    !msg.contains("too short") &&
        !msg.contains("silence") &&
        !msg.contains("empty transcript")

/**
 * Logged for every error, including those that shouldSurfaceError keeps off screen.
 */
internal fun onErrorLogMessage(msg: String): String = "onError: $msg"

/**
 * Center a hint bubble of [hintWPx] on [bubbleCxPx], clamped so it stays
 * within [minXPx, maxXPx].
 */
internal fun moveHintX(bubbleCxPx: Int, hintWPx: Int, minXPx: Int, maxXPx: Int): Int {
    // Taking the smaller bound as lo, and raising hi to at least lo, keeps coerceIn valid even
    // when the hint is wider than the range.
    val lo = minOf(minXPx, maxXPx)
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
    // Example: bubble y 1800, height 300, margin 42, hint 120, screen 2200 gives below = 2142, and
    // 2262 > 2200, so the hint flips to 1800 − 120 − 42 = 1638.
    val below = bubbleYPx + bubbleHPx + marginPx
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

/**
 * The floating mic over other apps: a bubble shown while a text field has focus, which holds,
 * taps or toggles one [Dictation] and commits its result through [GalveRexAccessibility]. It
 * runs in the foreground with the unified status card.
 */
class OverlayService : Service() {
    /** The level pill docks on the bubble's side and shows this much of its width (px). */
    var vizDockedLeft = true
    /**
     * Set to the full pill width in px each time showViz creates the pill.
     */
    var vizVisibleWidth = 0f
    /** How far (px) the mic travels up to arm the lock. */
    var lockTravelDistance = 0f
    /**
     * The mic TextView; render restyles it and onMicTouch slides it vertically while it is held.
     */
    var micBtn: View? = null
    /**
     * Both flags are cleared on each ACTION_DOWN and after each release.
     */
    var lockArmed = false
    var cancelArmed = false

    /**
     * Dictation callbacks, FloatState.onChange and refreshNotif all post here, so window and view
     * changes run on the main looper.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Assigned in onCreate; every window add, update or remove depends on it.
     */
    private lateinit var wm: WindowManager
    private var dictation: Dictation? = null
    /**
     * Mirrors the last render call; onMicTouch ignores drag gestures while a toggled recording
     * runs.
     */
    private var toggled = false
    /**
     * Null means no bubble window is up; showBubble returns early while it is set.
     */
    private var bubble: FrameLayout? = null
    /**
     * Updated in place: MoveTouch changes x and y, and render toggles FLAG_KEEP_SCREEN_ON.
     */
    private var bubbleParams: WindowManager.LayoutParams? = null
    private var guide: LockGuideView? = null
    /**
     * The lock and cancel images, shown only during a held (not toggled) recording.
     */
    private val holdTargets = mutableListOf<View>()
    private var stopBtn: View? = null
    private var viz: VizPillView? = null
    private var bars: BarsView? = null
    private var hint: TextView? = null
    /**
     * The last error text that was announced; passed to HardeningGuards.shouldAnnounceError.
     */
    private var lastAnnounced = ""
    /**
     * Cancelled before each new hint and in onDestroy, so a stale timer never removes a newer
     * hint.
     */
    private val hideHint = Runnable { removeWindow(hint); hint = null }

    /**
     * Example: at density 2.75, dp(48) = 132f.
     */
    fun dp(n: Int): Float = n * resources.displayMetrics.density

    /**
     * Holds float_x, float_y and float_hint_seen.
     */
    private fun statePrefs() = getSharedPreferences("mw_state", MODE_PRIVATE)

    /**
     * If the settings cannot be read, an empty object makes every opt* fall back to its default,
     * such as float disabled and the "Smart" mode.
     */
    private fun preferences(): JSONObject =
        CoreBridge.getSettings().getOrNull()?.optJSONObject("preferences") ?: JSONObject()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Published for the companion's refreshNotif; onDestroy clears it only while it still
        // points here.
        live = this
        wm = getSystemService(WindowManager::class.java)
        // At density 3 this is 216 px, and it also sets the mic's top offset in showBubble.
        lockTravelDistance = dp(72)
        // The channel is created before enterForeground because the foreground notification posts
        // to it.
        NotifPolicy.UnifiedState.floatActive = true
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(NotificationChannel(NotifPolicy.UNIFIED_CHANNEL,
            getString(R.string.unified_notif_channel), NotificationManager.IMPORTANCE_LOW))
        enterForeground()
        // The mode lambda reads preferences on each call, so changes apply without rebuilding the
        // Dictation.
        dictation = Dictation(
            mode = { preferences().optString("dictation_mode", "Smart") },
            localTranscribe = { pcm -> LocalStt.transcribeIfEnabled(this, pcm) },
            releaseLocal = { LocalStt.unload() },
        ).also { d ->
            d.listener = object : Dictation.Listener {
                // Each state goes to render on the main looper along with its toggled flag.
                override fun onState(s: Dictation.State, toggled: Boolean) { main.post { render(s, toggled) } }
                override fun onResult(text: String) {
                    // Cleanup runs inside the callback, before the post, so only the commit
                    // happens on the main looper.
                    val out = cleanedUp(text)
                    main.post { GalveRexAccessibility.commit(out) }
                }
                override fun onError(msg: String) { main.post { showError(msg) } }
            }
            // Levels are dropped while bars is null, that is, while no pill is shown.
            d.onLevel = { level -> main.post { bars?.pushLevel(level) } }
        }
        // The saved IME state is restored before the first updateBubble so that shouldShowBubble
        // sees it.
        FloatState.restoreImeActive(this)
        FloatState.onChange = { main.post { updateBubble() } }
        updateBubble()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        enterForeground()
        updateBubble()
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        // Every step is enabled except recomposeSync, which runs only while sync is active.
        val plan = floatTeardownPlan(NotifPolicy.UnifiedState.syncActive)
        if (plan.detachListener) FloatState.onChange = null
        if (plan.removeBubble) {
            // The pending hide is cancelled before the windows are removed.
            main.removeCallbacks(hideHint)
            listOf(bubble, viz, hint).forEach(::removeWindow)
            bubble = null; viz = null; hint = null
        }
        // The identity check stops this call from clearing a newer instance that has already
        // registered.
        if (plan.clearState) { dictation?.shutdown(); dictation = null; if (live === this) live = null }
        if (plan.resetUnifiedState) {
            NotifPolicy.UnifiedState.floatActive = false
            NotifPolicy.UnifiedState.floatState = Dictation.State.IDLE
        }
        // The shared row is removed first; if sync is running, SyncService then rebuilds its own
        // card.
        if (plan.removeSharedRow) stopForeground(STOP_FOREGROUND_REMOVE)
        if (plan.recomposeSync) SyncService.refreshNotif(this)
        super.onDestroy()
    }

    // ── Notification: the unified card, or Sync's when sync runs.

    private fun enterForeground() {
        try {
            // If the platform refuses the foreground start, the refusal is logged and the service
            // keeps running.
            startForeground(NotifPolicy.UNIFIED_NOTIF_ID, buildFloatNotif(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } catch (e: Exception) {
            Log.w("MwFloat", "foreground start refused: ${e.message}")
        }
        // While sync runs, SyncService owns the shared notification ID and repaints it.
        if (NotifPolicy.UnifiedState.syncActive) SyncService.refreshNotif(this)
    }

    private fun buildFloatNotif(): Notification {
        val state = NotifPolicy.UnifiedState.floatState
        val spec = NotifPolicy.forUnified(true, state, NotifPolicy.floatPrefsJson(preferences()), false, false, NotifPolicy.SyncPrefs())!!
        // FLOAT_RECORDING and FLOAT_WORKING get their own text; any other chrome uses the default
        // float text.
        val text = getString(when (spec.chrome) {
            NotifPolicy.UnifiedChrome.FLOAT_RECORDING -> R.string.float_notif_rec_text
            NotifPolicy.UnifiedChrome.FLOAT_WORKING -> R.string.ime_working
            else -> R.string.float_notif_text
        })
        // Stop tears down the whole unified foreground, as the Sync card's does.
        val stopPI = PendingIntent.getService(this, 10,
            Intent(this, SyncService::class.java).setAction(SyncService.ACTION_STOP_ALL),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val openPI = PendingIntent.getActivity(this, 1, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, NotifPolicy.UNIFIED_CHANNEL)
            .setContentTitle(getString(R.string.float_notif_title)).setContentText(text)
            .setSmallIcon(R.drawable.ic_stat_sync)
            .setContentIntent(openPI)
            .setOngoing(spec.ongoing)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.notif_stop), stopPI)
            .setProgress(0, 0, spec.showProgress)
            .build()
    }

    /**
     * Posting under the same ID replaces the foreground card in place; while sync runs,
     * SyncService draws the card instead.
     */
    private fun refreshNotification() {
        if (NotifPolicy.UnifiedState.syncActive) SyncService.refreshNotif(this)
        else getSystemService(NotificationManager::class.java)?.notify(NotifPolicy.UNIFIED_NOTIF_ID, buildFloatNotif())
    }

    // ── The result: on-device cleanup when Local leads the enabled cleanup entries and its model
    //    is ready (a remote entry that leads them cleans in the core).

    private fun cleanedUp(text: String): String = try {
        val entries = CoreBridge.getSettings().getOrThrow().optJSONObject("llm")?.optJSONArray("entries")
        // Takes the first entry whose "enabled" flag is true or missing.
        val first = entries?.let { a -> (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.optBoolean("enabled", true) } }
        // Local cleanup applies only when that entry's kind is exactly "Local".
        val on = first?.optString("kind") == "Local"
        // With no installed model, the raw text is committed as is.
        val model = if (on) installedLlm(this) else null
        // A blank generation also falls back to the raw text.
        if (model == null) text
        else localLlmGenerate(this, model.first, model.second, CoreBridge.defaultCleanupPrompt().getOrThrow(), text).ifBlank { text }
    } catch (e: Exception) {
        // Any failure here (settings, prompt or generation) commits the raw transcript.
        Log.w("MwFloat", "cleanup failed, committing the raw text: ${e.message}")
        text
    }

    private fun showError(msg: String) {
        Log.i("MwFloat", onErrorLogMessage(msg))
        // Notes about too-short, silent or empty input stop here, after being logged.
        if (!shouldSurfaceError(msg)) return
        showHint(msg)
        if (HardeningGuards.shouldAnnounceError(msg, lastAnnounced)) {
            // If the hint window could not be added, nothing is announced, but lastAnnounced is
            // still updated.
            hint?.announceForAccessibility(msg)
            lastAnnounced = msg
        }
    }

    // ── Windows.

    private fun overlayParams(w: Int, h: Int, touchable: Boolean) = WindowManager.LayoutParams(
        w, h, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
            (if (touchable) 0 else WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE),
        PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP or Gravity.START }

    /**
     * Null or detached views are skipped, and removal errors are swallowed, so calling this twice
     * is harmless.
     */
    private fun removeWindow(v: View?) {
        if (v?.isAttachedToWindow == true) try { wm.removeView(v) } catch (_: Exception) {}
    }

    /**
     * Width and height in px for the current display metrics.
     */
    private fun screen(): Pair<Int, Int> = resources.displayMetrics.let { it.widthPixels to it.heightPixels }

    private fun updateBubble() {
        val prefs = preferences()
        val show = FloatState.shouldShowBubble(
            prefs.optBoolean("float_enabled", false), FloatState.imeActive, GalveRexAccessibility.isOn(this),
            FloatState.hasTextFocus, prefs.optBoolean("float_follow_keyboard", false), FloatState.keyboardVisible,
        )
        // While a dictation is recording or processing, the bubble stays; render's IDLE call
        // finishes the hide later.
        if (show) showBubble()
        else if (dictation?.current == Dictation.State.IDLE) { removeWindow(bubble); bubble = null }
    }

    private fun placeholder(drawable: Int, sizeDp: Int, desc: Int) = ImageView(this).apply {
        setImageResource(drawable)
        contentDescription = getString(desc)
        layoutParams = FrameLayout.LayoutParams(dp(sizeDp).toInt(), dp(sizeDp).toInt(), Gravity.CENTER_HORIZONTAL)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun showBubble() {
        // Idempotent: an existing bubble is left untouched.
        if (bubble != null) return
        // Example at density 3: 216 − 27 = 189 px from the top of the window to the mic.
        val micTop = (lockTravelDistance - dp(9)).toInt()
        val w = dp(TOGGLE_CONTROL_DP + 12).toInt()
        // STOP_TARGET_DP / 2 is integer division (24), so the mic is followed by 98 + 24 + 14 =
        // 136 dp.
        val h = micTop + dp(98 + STOP_TARGET_DP / 2 + 14).toInt()
        val root = FrameLayout(this)
        // Added first, so the guide fills the window and draws beneath every later child.
        guide = LockGuideView(this, dp(STOP_VISUAL_DP).toInt()).also { root.addView(it, FrameLayout.LayoutParams(-1, -1)) }
        holdTargets.clear()
        holdTargets += placeholder(R.drawable.ic_float_lock, STOP_VISUAL_DP, R.string.float_lock)
        // The cancel target sits at micTop + 82 dp, which centers its 32 dp glyph 98 dp below
        // micTop; the lock keeps a top margin of 0.
        holdTargets += placeholder(R.drawable.ic_float_cancel, STOP_VISUAL_DP, R.string.ime_cancel).apply {
            (layoutParams as FrameLayout.LayoutParams).topMargin = micTop + dp(98 - STOP_VISUAL_DP / 2).toInt()
        }
        // All hold targets start hidden; render shows them only for a held recording.
        holdTargets.forEach { it.visibility = View.GONE; root.addView(it) }
        // The × stop sits in the lock target's place while a toggled recording runs; its touch
        // area grows to STOP_TARGET_DP.
        val stop = placeholder(R.drawable.ic_float_cancel, STOP_VISUAL_DP, R.string.float_stop).apply {
            visibility = View.GONE
            setOnClickListener {
                val d = dictation ?: return@setOnClickListener
                // The tap cancels only when FloatState.stopAction maps the current state to
                // CANCEL.
                if (FloatState.stopAction(d.current) == FloatState.StopAction.CANCEL) d.cancel()
            }
        }
        stopBtn = stop
        root.addView(stop)
        stop.addOnLayoutChangeListener { v, l, t, r, b, _, _, _, _ ->
            val g = expandHitRect(HitRect(l, t, r, b), -touchExpandPx(dp(STOP_VISUAL_DP).toInt(), dp(STOP_TARGET_DP).toInt()))
            root.touchDelegate = TouchDelegate(Rect(g.left, g.top, g.right, g.bottom), v)
        }
        val mic = TextView(this).apply {
            text = getString(R.string.ime_mic)
            gravity = Gravity.CENTER
            setTextColor(0xFFFFFFFF.toInt())
            elevation = dp(BUBBLE_MIC_ELEVATION_DP)
            setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_mic, 0, 0)
            layoutParams = FrameLayout.LayoutParams(dp(50).toInt(), dp(50).toInt(), Gravity.CENTER_HORIZONTAL).apply { topMargin = micTop }
            // Returning true consumes every event, so the mic gets the whole gesture.
            setOnTouchListener { _, e -> onMicTouch(e); true }
        }
        micBtn = mic
        root.addView(mic)
        val handle = View(this).apply {
            contentDescription = getString(R.string.float_drag_handle)
            background = GradientDrawable().apply { setColor(0xCC1D1B20.toInt()); cornerRadius = dp(4) }
            layoutParams = FrameLayout.LayoutParams(dp(32).toInt(), dp(10).toInt(), Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM)
            setOnTouchListener(MoveTouch())
        }
        root.addView(handle)
        val (sw, sh) = screen()
        val params = overlayParams(w, h, true).apply {
            val saved = statePrefs()
            // Without a saved position, the bubble starts at the right edge, centered vertically.
            x = saved.getInt("float_x", sw - w)
            y = saved.getInt("float_y", sh / 2 - h / 2)
        }
        // The level pill docks on the side of the screen's half that holds the bubble's left edge.
        vizDockedLeft = params.x < sw / 2
        bubble = root
        bubbleParams = params
        // On failure, bubble is reset so a later updateBubble can try again.
        try { wm.addView(root, params) } catch (e: Exception) { Log.w("MwFloat", "bubble refused: ${e.message}"); bubble = null; return }
        // The new window picks up the current state at once.
        render(dictation?.current ?: Dictation.State.IDLE, toggled)
        // The move hint appears once, then the seen flag is stored.
        if (FloatState.shouldShowMoveHint(statePrefs().getBoolean("float_hint_seen", false))) {
            showHint(getString(R.string.float_move_hint))
            statePrefs().edit().putBoolean("float_hint_seen", true).apply()
        }
    }

    /** The hint bubble beside the mic bubble, gone after HINT_TIMEOUT_MS. */
    private fun showHint(text: String) {
        // Hints are placed relative to the bubble, so none can show before the bubble has had its
        // params.
        val p = bubbleParams ?: return
        main.removeCallbacks(hideHint)
        removeWindow(hint)
        val view = TextView(this).apply {
            this.text = text
            setTextColor(0xFFFFFFFF.toInt())
            setPadding(dp(HINT_PAD_H_DP).toInt(), dp(HINT_PAD_V_DP).toInt(), dp(HINT_PAD_H_DP).toInt(), dp(HINT_PAD_V_DP).toInt())
            background = GradientDrawable().apply { setColor(0xE61D1B20.toInt()); cornerRadius = dp(12) }
        }
        val (sw, sh) = screen()
        val margin = dp(HINT_MARGIN_DP).toInt()
        // AT_MOST caps the width at the screen minus both margins, so long text wraps.
        view.measure(View.MeasureSpec.makeMeasureSpec(sw - 2 * margin, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED)
        val params = overlayParams(view.measuredWidth, view.measuredHeight, false).apply {
            // Centered on the bubble horizontally and kept within the margins on both sides.
            x = moveHintX(p.x + p.width / 2, view.measuredWidth, margin, sw - margin)
            y = moveHintY(p.y, p.height, view.measuredHeight, margin, sh)
        }
        hint = view
        try { wm.addView(view, params) } catch (_: Exception) { hint = null }
        // Posted even when adding fails; removeWindow then ignores the null hint.
        main.postDelayed(hideHint, HINT_TIMEOUT_MS)
    }

    /** The level pill at the docked edge, above the keyboard or navigation bar. */
    private fun showViz(show: Boolean) {
        // Hiding clears the bars before removing the pill window.
        if (!show) { bars?.clear(); removeWindow(viz); viz = null; return }
        if (viz != null) return
        val pill = VizPillView(this)
        val b = BarsView(this)
        pill.addView(b, FrameLayout.LayoutParams(dp(vizBarsContentWidthDp()).toInt(), dp(VIZ_BARS_H_DP).toInt(),
            Gravity.CENTER_VERTICAL or (if (vizDockedLeft) Gravity.START else Gravity.END)).apply {
            // 22.5 dp × density, truncated; the end margin copies it.
            marginStart = (vizBarsSideMarginDp() * resources.displayMetrics.density).toInt()
            marginEnd = marginStart
        })
        vizVisibleWidth = dp(VIZ_W_DP)
        val navId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        // The system navigation bar height, or 0 when the resource is absent.
        val nav = if (navId != 0) resources.getDimensionPixelSize(navId) else 0
        val params = overlayParams(dp(VIZ_W_DP).toInt(), dp(VIZ_H_DP).toInt(), false).apply {
            // With bottom and side gravity, x counts from the docked edge and y from the bottom.
            gravity = Gravity.BOTTOM or (if (vizDockedLeft) Gravity.START else Gravity.END)
            x = vizWindowXForDock(vizDockedLeft)
            y = FloatState.vizPillYOffset(0, nav, dp(VIZ_MARGIN_DP).toInt())
        }
        viz = pill
        bars = b
        try { wm.addView(pill, params) } catch (_: Exception) { viz = null }
    }

    /** The mic's look, the hold targets, the stop, the levels and the card follow the state. */
    private fun render(state: Dictation.State, toggled: Boolean) {
        this.toggled = toggled
        // Stored for buildFloatNotif, which refreshNotification calls further down.
        NotifPolicy.UnifiedState.floatState = state
        val chrome = FloatState.micChrome(state)
        (micBtn as? TextView)?.apply {
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(chrome.bgColor, chrome.bgEndColor)).apply {
                shape = GradientDrawable.OVAL
                setStroke(dp(2).toInt(), chrome.strokeColor)
            }
            alpha = chrome.alpha
            // Processing wins; a toggled recording shows the finish label; anything else shows the
            // mic label.
            text = getString(when {
                FloatState.isProcessing(state) -> R.string.float_processing
                FloatState.isRecording(state) && toggled -> R.string.float_finish
                else -> R.string.ime_mic
            })
        }
        // Hold targets and the guide appear only when a recording is held, not toggled.
        val holding = FloatState.isRecording(state) && !toggled
        guide?.visibility = if (holding) View.VISIBLE else View.GONE
        holdTargets.forEach { it.visibility = if (holding) View.VISIBLE else View.GONE }
        stopBtn?.visibility = if (FloatState.isStopVisible(state) && toggled) View.VISIBLE else View.GONE
        bubbleParams?.let { p ->
            val flags = if (FloatState.keepsScreenOn(state)) p.flags or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            else p.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON.inv()
            // The window is relaid out only when the flag actually changes.
            if (flags != p.flags) { p.flags = flags; bubble?.let { b -> if (b.isAttachedToWindow) wm.updateViewLayout(b, p) } }
        }
        showViz(FloatState.isRecording(state))
        refreshNotification()
        // Returning to IDLE lets updateBubble remove a bubble that was kept up during the
        // dictation.
        if (state == Dictation.State.IDLE) updateBubble()
    }

    // ── Gestures.

    private var downY = 0f

    /** Press and release drive the dictation; while held, up arms the lock and down cancel. */
    private fun onMicTouch(e: MotionEvent) {
        val d = dictation ?: return
        when (e.actionMasked) {
            // Each press records its start and clears both arm flags before pressDown.
            MotionEvent.ACTION_DOWN -> { downY = e.rawY; lockArmed = false; cancelArmed = false; d.pressDown() }
            MotionEvent.ACTION_MOVE -> if (FloatState.isRecording(d.current) && !toggled) {
                val dy = e.rawY - downY
                // Example: dy = −100 px with a 216 px travel gives up = 100, so 116 px is still
                // left for magnetCaptured.
                val up = (-dy).coerceIn(0f, lockTravelDistance)
                lockArmed = FloatState.magnetCaptured(lockTravelDistance - up, lockArmed, dp(12), dp(20))
                val down = FloatState.holdCancelTravel(dy, dp(GRIP_CANCEL_DY_DP))
                cancelArmed = FloatState.holdCancelArmed(down, dp(GRIP_CANCEL_DY_DP))
                // Upward travel takes priority when the mic slides; otherwise it follows the
                // cancel travel down.
                micBtn?.translationY = if (up > 0f) -up else down
                guide?.invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // On release, cancel wins over lock, and a plain press ends with pressUp.
                when {
                    cancelArmed -> d.cancel()
                    lockArmed -> d.lockRecording()
                    else -> d.pressUp()
                }
                lockArmed = false; cancelArmed = false
                micBtn?.translationY = 0f
                guide?.invalidate()
            }
        }
    }

    /** The handle moves the bubble once past the touch slop, then snaps it to the nearer edge. */
    private inner class MoveTouch : View.OnTouchListener {
        private var startX = 0; private var startY = 0
        private var rawX = 0f; private var rawY = 0f
        private var moving = false

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View, e: MotionEvent): Boolean {
            val p = bubbleParams ?: return false
            val root = bubble ?: return false
            val (sw, sh) = screen()
            when (e.actionMasked) {
                // Remembers both the window and finger origins, so each move is an offset from the
                // press.
                MotionEvent.ACTION_DOWN -> { startX = p.x; startY = p.y; rawX = e.rawX; rawY = e.rawY; moving = false }
                MotionEvent.ACTION_MOVE -> {
                    val dx = e.rawX - rawX; val dy = e.rawY - rawY
                    // Once the move passes the touch slop, it stays a move until release.
                    if (!moving) moving = FloatState.shouldArmMove(kotlin.math.hypot(dx, dy), ViewConfiguration.get(this@OverlayService).scaledTouchSlop.toFloat(), true)
                    if (moving) {
                        // Keeps the whole window on screen while dragging.
                        val (x, y) = FloatState.clampBubble(startX + dx.toInt(), startY + dy.toInt(), 0, 0, sw - p.width, sh - p.height)
                        p.x = x; p.y = y
                        wm.updateViewLayout(root, p)
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (moving) {
                    // Only a drag snaps; a tap on the handle leaves the bubble where it is.
                    p.x = FloatState.snapToEdge(p.x, 0, sw - p.width)
                    vizDockedLeft = p.x < sw / 2
                    wm.updateViewLayout(root, p)
                    // A manual move also marks the move hint as seen.
                    statePrefs().edit().putInt("float_x", p.x).putInt("float_y", p.y).putBoolean("float_hint_seen", true).apply()
                }
            }
            // Always consumed, even without a drag.
            return true
        }
    }

    companion object {
        /** The running instance, for refreshNotif. */
        @Volatile private var live: OverlayService? = null

        fun start(ctx: Context) {
            // The service must then call startForeground, which onCreate and onStartCommand both
            // do.
            ContextCompat.startForegroundService(ctx, Intent(ctx, OverlayService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, OverlayService::class.java))
        }

        /** Rebuilds the unified card from the current state. */
        fun refreshNotif(ctx: Context) {
            // Does nothing when no instance is running; otherwise the rebuild runs on that
            // instance's main looper.
            val s = live ?: return
            s.main.post { s.refreshNotification() }
        }
    }
}
