package com.galverex.mobile

/** A touch target's edges in pixels, as [expandHitRect] grows or shrinks it. */
data class HitRect(val left: Int, val top: Int, val right: Int, val bottom: Int)
