package com.galverex.mobile

import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/** Guide lines: from the lock target down to the mic button, and from the mic button down to the cancel target; each turns highlighted when armed. */
class LockGuideView(private val overlay: OverlayService, private val targetSize: Int) : View(overlay) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = overlay.dp(2); strokeCap = Paint.Cap.ROUND }
    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        // Follows the mic button's drag through translationY, so the guide shrinks as the mic
        // rises.
        val micTop = (overlay.lockTravelDistance - overlay.dp(9)) + (overlay.micBtn?.translationY ?: 0f)
        val micBottom = micTop + overlay.dp(50)
        paint.color = if (overlay.lockArmed) 0xFFFFFFFF.toInt() else 0x66FFFFFF.toInt()
        // Skipped once the mic top reaches the lock target.
        if (micTop > targetSize) canvas.drawLine(cx, targetSize.toFloat(), cx, micTop, paint)
        // Fixed position that ignores the mic translation.
        val cancelCenter = (overlay.lockTravelDistance - overlay.dp(9)) + overlay.dp(98)
        paint.color = if (overlay.cancelArmed) 0xFFD34343.toInt() else 0x66FFFFFF.toInt()
        // Drawn only while the mic bottom is still above the cancel center.
        if (micBottom < cancelCenter) canvas.drawLine(cx, micBottom, cx, cancelCenter, paint)
    }
}
