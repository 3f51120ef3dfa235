package com.galverex.mobile

/**
 * Pure boot-start gating policy. No Android `Context`/`Log` dependency.
 */
object BootPolicy {

    /** Sync at boot iff sync is enabled AND the user opted into boot-start. */
    fun shouldStartSync(syncEnabled: Boolean, startOnBoot: Boolean): Boolean =
        syncEnabled && startOnBoot

    /** The floating mic at boot iff the user enabled it AND overlay permission is granted. */
    fun shouldStartFloat(floatEnabled: Boolean, canDrawOverlays: Boolean): Boolean =
        floatEnabled && canDrawOverlays

    // --- API 31+ background foreground-service start denial (ForegroundServiceStartNotAllowed):
    // walk the cause chain (up to 10 levels) by class NAME, since the exception type only exists
    // on API 31+.

    fun isFgsDenied(e: Throwable): Boolean {
        var t: Throwable? = e
        var depth = 0
        while (t != null && depth < 10) {
            // Matched by class name because the class is absent below API 31. The depth cap of 10
            // also ends cyclic cause chains.
            if (t.javaClass.name.contains("ForegroundServiceStartNotAllowed")) return true
            t = t.cause
            depth++
        }
        return false
    }

    fun nextBootRetryAttempt(attempt: Int, maxRetries: Int): Int? {
        // With maxRetries 3, attempt 0 gives 1 and 2 gives 3. Attempt 3 or a negative attempt
        // gives null, meaning stop.
        if (attempt < 0 || attempt >= maxRetries) return null
        return attempt + 1
    }

    /**
     * Retries happen only for a start denial or a locked keystore, and only while the attempt is
     * within the limit.
     */
    fun shouldRetryBootStart(
        e: Throwable,
        attempt: Int,
        maxRetries: Int,
    ): Boolean =
        (isFgsDenied(e) || HardeningGuards.isKeystoreLocked(e)) &&
            HardeningGuards.bootAttemptWithinLimit(attempt, maxRetries)

    /**
     * Below API 31 the service may be started directly at boot.
     */
    fun directStartAllowedAtBoot(sdkInt: Int): Boolean = sdkInt < 31

    /**
     * Only a pending boot start with both settings on is promoted, and never while sync already
     * runs.
     */
    fun shouldPromoteOnForeground(
        syncEnabled: Boolean,
        startOnBoot: Boolean,
        pending: Boolean,
        running: Boolean,
    ): Boolean = pending && syncEnabled && startOnBoot && !running

    /**
     * Status text exists only while a boot start is pending with both settings enabled. Otherwise
     * the result is null.
     */
    fun bootPendingCopy(
        syncEnabled: Boolean,
        startOnBoot: Boolean,
        pending: Boolean,
        attempt: Int,
        maxRetries: Int,
    ): String? =
        if (pending && syncEnabled && startOnBoot) {
            "Sync waiting for retry/unlock (attempt $attempt/$maxRetries)."
        } else {
            null
        }
}
