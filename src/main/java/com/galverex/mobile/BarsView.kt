package com.galverex.mobile

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Live audio waveform — a row of white bars driven by recent peak levels, newest on the left.
 */
class BarsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val bars = FloatArray(BAR_COUNT) // 0..1 heights, [0] = newest (left)

    /** Shift in a new normalized peak (0..1) and redraw. */
    fun pushLevel(peak: Float) {
        // Older bars shift right and fade each push, so a 1.0 peak reads 0.82 one push later, then
        // about 0.67.
        for (i in bars.size - 1 downTo 1) bars[i] = bars[i - 1] * DECAY
        // The newest bar falls no faster than DECAY. After 0.5, a new peak of 0.1 shows 0.41.
        bars[0] = peak.coerceIn(0f, 1f).coerceAtLeast(bars[0] * DECAY)
        invalidate()
    }

    fun clear() { bars.fill(0f); invalidate() }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val dp = resources.displayMetrics.density
        val h = height
        // Only render when the view is laid out and tall enough for the bars.
        if (h < (MIN_HEIGHT_DP * dp) || width <= 0) return
        // Each bar takes 6 dp with its gap, so 11 bars span 63 dp.
        val barW = VIZ_BAR_W_DP * dp
        val gap = VIZ_BAR_GAP_DP * dp
        val mid = h / 2f
        var x = 0f
        for (i in bars.indices) {
            val amp = HardeningGuards.barHalfHeight(h.toFloat(), bars[i], dp)
            // A corner radius of half the bar width fully rounds both ends.
            canvas.drawRoundRect(x, mid - amp, x + barW, mid + amp, barW / 2, barW / 2, paint)
            x += barW + gap
        }
    }

    companion object {
        private const val BAR_COUNT = 11
        private const val DECAY = 0.82f

        /** Minimum view height (dp) required for the waveform to render. */
        const val MIN_HEIGHT_DP = 5f
    }
}
