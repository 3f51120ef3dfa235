package com.galverex.mobile

/**
 * Which teardown steps to run for the float overlay.
 */
data class FloatTeardown(
    val detachListener: Boolean,
    val removeBubble: Boolean,
    val clearState: Boolean,
    val resetUnifiedState: Boolean,
    val removeSharedRow: Boolean,
    val recomposeSync: Boolean,
)
