package com.galverex.mobile

import org.json.JSONObject

/**
 * Pure, side-effect-free decisions behind the unified Status notification:
 *
 *  - UnifiedChrome + UnifiedSpec: which merged-card look wins when both the Floating
 *    button and the Sync tile are ON (floating's active recording/transcription states
 *    win; otherwise the sync tile's Sync/Sync now chrome; otherwise plain Floating Idle).
 *  - Per-surface toggle decisions: turning a setting off for the active state shows that
 *    chrome non-ongoing rather than cancelling it, and the transcription (WORKING) state
 *    follows the progress toggle.
 */
object NotifPolicy {
    /** Notification id used before the unified card existed. */
    const val LEGACY_FLOAT_NOTIF_ID = 42
    /** The unified Status card. */
    const val UNIFIED_NOTIF_ID = 41
    /**
     * Channel that replaces both legacy channels for the single unified card.
     */
    const val UNIFIED_CHANNEL = "mw-status"
    /** Channels used before the unified card existed. */
    @JvmStatic
    val LEGACY_CHANNEL_IDS = listOf("mw-float", "mw-sync")

    // Per-surface toggle keys.
    const val KEY_IDLE_ONGOING = "notif_idle_ongoing"
    const val KEY_REC_ONGOING = "notif_rec_ongoing"
    const val KEY_WORK_PROGRESS = "notif_work_progress"
    const val KEY_SYNC_ONGOING = "notif_sync_ongoing"
    const val KEY_SYNC_PROGRESS = "notif_sync_progress"

    /** Defaults: everything ongoing/visible until explicitly turned off. */
    data class FloatPrefs(val idleOngoing: Boolean = true, val recOngoing: Boolean = true, val workProgress: Boolean = true)
    data class SyncPrefs(val ongoing: Boolean = true, val showProgress: Boolean = true)

    /**
     * Both a missing key and a null map read as true, so only an explicit false turns a surface
     * off.
     */
    private fun boolOf(prefs: Map<String, Boolean>?, key: String): Boolean =
        (prefs?.get(key)) ?: true

    @JvmStatic
    fun floatPrefs(prefs: Map<String, Boolean>?): FloatPrefs =
        prefs?.let { FloatPrefs(boolOf(it, KEY_IDLE_ONGOING), boolOf(it, KEY_REC_ONGOING), boolOf(it, KEY_WORK_PROGRESS)) } ?: FloatPrefs()

    @JvmStatic
    fun syncPrefs(prefs: Map<String, Boolean>?): SyncPrefs =
        prefs?.let { SyncPrefs(boolOf(it, KEY_SYNC_ONGOING), boolOf(it, KEY_SYNC_PROGRESS)) } ?: SyncPrefs()

    /** Same decisions, read straight off a JSON prefs object; missing keys default to true. */
    @JvmStatic
    fun floatPrefsJson(prefs: JSONObject?): FloatPrefs =
        if (prefs == null) FloatPrefs()
        else FloatPrefs(
            prefs.optBoolean(KEY_IDLE_ONGOING, true),
            prefs.optBoolean(KEY_REC_ONGOING, true),
            prefs.optBoolean(KEY_WORK_PROGRESS, true),
        )

    @JvmStatic
    fun syncPrefsJson(prefs: JSONObject?): SyncPrefs =
        if (prefs == null) SyncPrefs()
        else SyncPrefs(
            prefs.optBoolean(KEY_SYNC_ONGOING, true),
            prefs.optBoolean(KEY_SYNC_PROGRESS, true),
        )

    data class FloatSpec(val ongoing: Boolean, val showProgress: Boolean)
    data class SyncSpec(val ongoing: Boolean, val showProgress: Boolean)

    /** Floating button: WORKING (transcription) is always ongoing and shows progress per its
     *  toggle; the other states honor their per-state toggles — off means "shown, but
     *  non-ongoing", never cancelled. */
    @JvmStatic
    fun forFloatState(state: Dictation.State, prefs: FloatPrefs): FloatSpec = when (state) {
        // WORKING ignores any ongoing toggle; only the progress toggle applies to it.
        Dictation.State.WORKING -> FloatSpec(ongoing = true, showProgress = prefs.workProgress)
        Dictation.State.RECORDING -> FloatSpec(ongoing = prefs.recOngoing, showProgress = false)
        Dictation.State.IDLE -> FloatSpec(ongoing = prefs.idleOngoing, showProgress = false)
    }

    /** Sync-tile equivalent: progress is only shown while syncing. */
    @JvmStatic
    fun forSync(syncing: Boolean, prefs: SyncPrefs): SyncSpec =
        if (syncing) SyncSpec(ongoing = prefs.ongoing, showProgress = prefs.showProgress)
        else SyncSpec(ongoing = prefs.ongoing, showProgress = false)

    // The distinct merged-card looks.
    enum class UnifiedChrome { FLOAT_RECORDING, FLOAT_WORKING, FLOAT_IDLE, SYNCING, SYNC_IDLE }

    /** What the single unified card shows; `showSyncNow` is set when the Sync chrome wins. */
    data class UnifiedSpec(val chrome: UnifiedChrome, val ongoing: Boolean, val showProgress: Boolean, val showSyncNow: Boolean)

    /** Shared state of both surfaces that feeds [forUnified]. */
    object UnifiedState {
        @Volatile var floatActive: Boolean = false
        @Volatile var floatState: Dictation.State = Dictation.State.IDLE
        @Volatile var syncActive: Boolean = false
        @Volatile var syncing: Boolean = false

        /**
         * Restores the both-tiles-off state, for which forUnified returns null.
         */
        fun reset() { floatActive = false; floatState = Dictation.State.IDLE; syncActive = false; syncing = false }
    }

    /** The single merge decision the unified card renders: a surface whose tile is OFF never
     *  contributes; floating's active recording/transcription states win over the sync tile's
     *  chrome; otherwise the Sync chrome if the Sync tile is ON; otherwise plain Floating Idle.
     *  Returns null when both tiles are OFF. */
    @JvmStatic
    fun forUnified(
        floatActive: Boolean, floatState: Dictation.State, floatPrefs: FloatPrefs,
        syncActive: Boolean, syncing: Boolean, syncPrefs: SyncPrefs,
    ): UnifiedSpec? {
        if (!floatActive && !syncActive) return null // the card never appears
        // Checked before the sync branch, so recording or transcription wins even while syncing;
        // e.g. RECORDING plus syncing gives FLOAT_RECORDING with showSyncNow false.
        if (floatActive && floatState != Dictation.State.IDLE) {
            val spec = forFloatState(floatState, floatPrefs) // toggles still honored — OFF ⇒ non-ongoing
            // Only RECORDING or WORKING can reach here, so else means WORKING.
            val chrome = if (floatState == Dictation.State.RECORDING) UnifiedChrome.FLOAT_RECORDING else UnifiedChrome.FLOAT_WORKING
            return UnifiedSpec(chrome, spec.ongoing, spec.showProgress, showSyncNow = false)
        }
        // Reached when floating is off or idle, so the Sync chrome beats Floating Idle.
        if (syncActive) {
            val spec = forSync(syncing, syncPrefs)
            val chrome = if (syncing) UnifiedChrome.SYNCING else UnifiedChrome.SYNC_IDLE
            // Sync now is offered in both SYNCING and SYNC_IDLE.
            return UnifiedSpec(chrome, spec.ongoing, spec.showProgress, showSyncNow = true)
        }
        // Only reachable with floatActive true and syncActive false.
        val spec = forFloatState(Dictation.State.IDLE, floatPrefs) // floatActive here and idle
        return UnifiedSpec(UnifiedChrome.FLOAT_IDLE, spec.ongoing, spec.showProgress, showSyncNow = false)
    }
}
