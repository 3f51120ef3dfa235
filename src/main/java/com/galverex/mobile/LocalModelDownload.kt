package com.galverex.mobile

import java.io.File

/**
 * Pure, deterministic helpers behind the on-device-model download / progress
 * UX (LLM + STT).
 */
object LocalModelDownload {

    /** Visual state of a model row, resolved from download phase + pack presence + error. */
    enum class RowState { MISSING, DOWNLOADING, CHECKING, INCOMPLETE, PRESENT, MISMATCH, FAILED }

    /** Network facts used by [needsWaiting]. */
    enum class NetState { OFFLINE, METERED, UNMETERED }

    /**
     * Resolve a row's visual state. Downloading wins; then error (no stuck spinner),
     * then checking, present, mismatch, incomplete, and finally missing.
     */
    @JvmStatic
    fun resolve(
        packPresent: Boolean,
        packMismatch: Boolean,
        downloading: Boolean,
        error: String?,
        incomplete: Boolean = false,
        checking: Boolean = false,
    ): RowState = when {
        // Order is the priority: downloading hides an error, and any non-empty error beats
        // present. An empty error string counts as no error.
        downloading -> RowState.DOWNLOADING
        !error.isNullOrEmpty() -> RowState.FAILED
        checking -> RowState.CHECKING
        // When both flags are set, present wins over mismatch.
        packPresent -> RowState.PRESENT
        packMismatch -> RowState.MISMATCH
        incomplete -> RowState.INCOMPLETE
        else -> RowState.MISSING
    }

    /** Activate/select is only reachable on a fully-present row. */
    @JvmStatic
    fun toggleAllowed(state: RowState): Boolean = state == RowState.PRESENT

    /** A "select" on this row must kick off a download instead of activating. */
    @JvmStatic
    fun selectNeedsDownload(state: RowState): Boolean = state != RowState.PRESENT

    /**
     * After deleting the ACTIVE model, fall back deterministically: the first of
     * [presentIds] that is not the deleted one, else [defaultId]. A non-active
     * delete returns the unchanged [selectedId].
     */
    @JvmStatic
    fun fallbackAfterDelete(
        deletedId: String,
        selectedId: String,
        presentIds: List<String>,
        defaultId: String,
    ): String {
        if (deletedId != selectedId) return selectedId
        // presentIds may still list the deleted id, so it is skipped. Example: delete "a" with
        // ["a","b"] gives "b"; with ["a"] it gives defaultId, whether or not that is present.
        return presentIds.firstOrNull { it != deletedId } ?: defaultId
    }

    /** Download fraction in [0,1], or null when the total is unknown (indeterminate). */
    @JvmStatic
    fun progressFraction(receivedBytes: Long, totalBytes: Long?): Float? {
        // A missing or non-positive total avoids division by zero. Example: 250 of 1000 gives
        // 0.25, and received above total clamps to 1.
        if (totalBytes == null || totalBytes <= 0 || receivedBytes < 0) return null
        return (receivedBytes.toDouble() / totalBytes.toDouble()).coerceIn(0.0, 1.0).toFloat()
    }

    /** SI megabytes (bytes/1e6) for a `"<received>/<total> MB"` label; total null → unknown. */
    @JvmStatic
    fun progressMb(receivedBytes: Long, totalBytes: Long?): Pair<Long, Long?> =
        (receivedBytes / 1_000_000L) to totalBytes?.let { it / 1_000_000L }

    /**
     * Deterministic fingerprint of a pack's files ("name=size@mtime", name-sorted).
     * A missing file participates as "name:-", so any change in names, sizes or
     * modification times changes the fingerprint.
     */
    @JvmStatic
    fun packFingerprint(files: List<File>): String =
        files.sortedBy { it.name }.joinToString("|") { f ->
            if (f.isFile) "${f.name}=${f.length()}@${f.lastModified()}" else "${f.name}:-"
        }

    /**
     * True iff a not-yet-started transfer must wait on the network: no resume
     * bytes exist and the link is METERED or OFFLINE. False when resume bytes
     * already exist or the link is UNMETERED / unknown.
     */
    @JvmStatic
    fun needsWaiting(receivedBytes: Long?, net: NetState?): Boolean =
        (receivedBytes ?: 0L) <= 0L && (net == NetState.METERED || net == NetState.OFFLINE)

    /**
     * Thread-safe per-id memo of a pack-verify result.
     * [getOrPut] returns the cached result iff the stored fingerprint matches; on
     * a fingerprint change it recomputes, stores, and returns the fresh result.
     */
    class PackVerifyCache {
        private val lock = Any()
        // Unbounded, but holds at most one entry per id; a new fingerprint replaces the old entry.
        private val map = LinkedHashMap<String, Pair<String, Any?>>()

        // compute runs while the lock is held, so every id waits on it. If it throws, nothing is
        // stored.
        @Suppress("UNCHECKED_CAST")
        fun <T> getOrPut(id: String, fingerprint: String, compute: () -> T): T {
            synchronized(lock) {
                val hit = map[id]
                // The hit test is on the pair, so a cached null result is still returned without
                // recomputing.
                if (hit != null && hit.first == fingerprint) return hit.second as T
                val fresh = compute()
                map[id] = fingerprint to fresh
                return fresh
            }
        }

        /** Test/inspection seam: true iff [id] has a memo for [fingerprint]. */
        fun has(id: String, fingerprint: String): Boolean = synchronized(lock) {
            // An empty fingerprint always reports false here, even though getOrPut stores and hits
            // on it.
            fingerprint.isNotEmpty() && map[id]?.first == fingerprint
        }
    }
}
