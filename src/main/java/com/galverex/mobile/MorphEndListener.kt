package com.galverex.mobile

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/**
 * Fires [finished] only when the morph animation ends naturally, not when it is cancelled.
 */
class MorphEndListener(private val finished: () -> Unit) : AnimatorListenerAdapter() {
    private var cancelled = false
    override fun onAnimationCancel(animation: Animator) { cancelled = true }
    /**
     * onAnimationEnd also fires after a cancel. The flag stops that call, and it never resets.
     */
    override fun onAnimationEnd(animation: Animator) { if (!cancelled) finished() }
}
