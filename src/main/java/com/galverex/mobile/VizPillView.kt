package com.galverex.mobile

import android.graphics.Canvas
import android.graphics.Paint
import android.widget.FrameLayout

/**
 * Container that paints the docked handle pill on the docked side behind its children,
 * which are drawn by the FrameLayout default.
 */
class VizPillView(private val overlay: OverlayService) : FrameLayout(overlay) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xCC1D1B20.toInt() }
    /**
     * FrameLayout skips onDraw by default; without this the pill never paints.
     */
    init { setWillNotDraw(false) }
    override fun onDraw(canvas: Canvas) {
        // Draw the visible part of the pill on the docked edge.
        val l = if (overlay.vizDockedLeft) 0f else width.toFloat() - overlay.vizVisibleWidth
        val r = if (overlay.vizDockedLeft) overlay.vizVisibleWidth else width.toFloat()
        canvas.drawRoundRect(l, 0f, r, height.toFloat(), overlay.dp(18), overlay.dp(18), paint)
        super.onDraw(canvas)
    }
}
