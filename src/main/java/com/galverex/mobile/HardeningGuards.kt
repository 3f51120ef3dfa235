package com.galverex.mobile

/**
 * Pure, side-effect-free predicates for recoverability hardening; the
 * Android call sites delegate here.
 */
object HardeningGuards {

    /** Boot retry backoff base = 1 minute (60_000 ms). */
    const val RETRY_BASE_MS: Long = 60_000L

    /** Boot retry backoff ceiling = 15 minutes (900_000 ms). */
    const val RETRY_MAX_MS: Long = 15 * 60_000L

    /**
     * A pill end-action applies only if the CURRENT host is still the host
     * that launched it.
     */
    fun <T : Any> pillEndActionApplies(current: T?, target: T?): Boolean =
        current != null && current === target

    /**
     * Announce an a11y error only when the note is non-empty and changed, so
     * identical repeats are suppressed.
     */
    fun shouldAnnounceError(note: String, lastAnnounced: String): Boolean =
        note.isNotEmpty() && note != lastAnnounced

    /**
     * Half-extent of one level-reactive viz bar: from a 2dp floor up to 18dp
     * at full peak, clamped so a mirrored pair never crosses the centerline
     * (viewHeightPx / 2 − 1).
     */
    fun barHalfHeight(viewHeightPx: Float, peak: Float, density: Float): Float {
        // Example: density 2 and peak 0.5 give floor 4 and max 36, so 4 + 32 * 0.5 = 20. A 30px
        // view caps this at 14.
        val p = peak.coerceIn(0f, 1f)
        val barMaxDp = 18f
        val barMinDp = 2f
        val maxHalf = barMaxDp * density
        val floor = barMinDp * density
        // Floored at zero so the range stays valid for views under 2px, which yield 0.
        val ceiling = (viewHeightPx / 2f - 1f).coerceAtLeast(0f)
        return (floor + (maxHalf - floor) * p).coerceIn(0f, ceiling)
    }

    /** The persisted value wins; the in-memory flag is the fallback. */
    fun resolveImeActive(persisted: Boolean?, memActive: Boolean): Boolean =
        persisted ?: memActive

    /** Exponential backoff from [RETRY_BASE_MS], capped at [RETRY_MAX_MS]. */
    fun bootRetryDelayMs(retryNumber: Int): Long {
        // Retry 1 gives 60s, 2 gives 120s, 3 gives 240s and 4 gives 480s; 5 and above cap at 900s.
        // A retry of 0 or less counts as the first. The shift cap keeps shl far from overflow.
        val shift = (retryNumber - 1).coerceIn(0, 10)
        return (RETRY_BASE_MS shl shift).coerceAtMost(RETRY_MAX_MS)
    }

    /**
     * The comparison is strict: with maxRetries 3, only attempts below 3 pass.
     */
    fun bootAttemptWithinLimit(attempt: Int, maxRetries: Int): Boolean =
        attempt < maxRetries

    /**
     * True when the failure or one of its first ten causes carries a keystore
     * signature that will not recover on retry.
     */
    fun isKeystoreLocked(e: Throwable): Boolean {
        // The depth limit of 10 bounds the walk on long or cyclic cause chains. Matching is by
        // substring of the class name.
        var t: Throwable? = e
        var depth = 0
        while (t != null && depth < 10) {
            val n = t.javaClass.name
            if (n.contains("UserNotAuthenticated") ||
                n.contains("KeyPermanentlyInvalidated") ||
                n.contains("KeyStoreException") ||
                n.contains("UnrecoverableKey") ||
                n.contains("AEADBadTag") ||
                n.contains("MasterKey")
            ) {
                return true
            }
            t = t.cause
            depth++
        }
        return false
    }
}
