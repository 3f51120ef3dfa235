package com.galverex.mobile

/** Pure scheduling/decision logic for the on-device model background
 *  downloader, kept as plain Kotlin so it can be unit-tested without a
 *  device or emulator. */
object ModelDownloadSchedule {

    /** Settings card a background download's notification deep-links to. */
    const val TARGET_STT = "stt"
    const val TARGET_LLM = "llm"
    /** Extra telling MainActivity which local Settings card to open. */
    const val EXTRA_TARGET = "mw_dl_target"

    /** Input-data keys (a flat string map carries the per-model fields). */
    const val KEY_KIND = "mw_dl_kind"
    const val KEY_MODEL_ID = "mw_dl_model_id"
    const val KEY_LABEL = "mw_dl_label"
    const val KEY_URL = "mw_dl_url"          // LLM single-file URL
    const val KEY_SHA = "mw_dl_sha"          // LLM expected sha256
    const val KEY_SIZE = "mw_dl_size"        // LLM declared size
    const val KEY_RUNTIME = "mw_dl_runtime"  // STT runtime

    /** Progress keys emitted back to the work-to-UI observer. */
    const val PROG_RECEIVED = "mw_dl_received"
    const val PROG_TOTAL = "mw_dl_total"

    /** Output key on a terminal failure. */
    const val OUTPUT_ERROR = "mw_dl_error"

    /** Unique-work-name prefix; the full name is `mw-dl-<kind>-<modelId>` so a
     *  re-init never enqueues a duplicate for the same model. */
    const val WORK_PREFIX = "mw-dl"
    /**
     * Neither kind contains a dash. kindIdFromWorkName splits on the first dash after the prefix
     * and depends on this.
     */
    const val KIND_STT = "stt"
    const val KIND_LLM = "llm"

    /** The full, stable unique-work name for one model. Deterministic in
     *  (kind, id) so it works across surfaces without any registry. */
    @JvmStatic fun workNameFor(kind: String, id: String): String =
        "$WORK_PREFIX-${clean(kind)}-${clean(id)}"

    /** Notification id for a work name — stable per model so progress
     *  notifications replace, not stack. */
    @JvmStatic fun notifIdFor(workName: String): Int =
        (workName.hashCode() and 0x7fffffff) % 8000 + 1000   // 1000..8999

    /** Letters, digits, '-' and '_' only so the work name is a valid tag;
     *  anything else becomes '-'. */
    private fun clean(s: String): String =
        s.lowercase().map { c ->
            if (c.isLetterOrDigit() || c == '-' || c == '_') c else '-'
        }.joinToString("").trim('-').ifEmpty { "model" }

    /** Exponential backoff floor. */
    const val BACKOFF_MS = 10_000L
    /** Hard ceiling so a flaky link never retries more than every 15 min. */
    const val BACKOFF_MAX_MS = 15L * 60L * 1000L

    /** Exponential backoff for a retryable failure: BACKOFF_MS * 2^attempt,
     *  clamped to BACKOFF_MAX_MS. attempt 0 = first retry. */
    @JvmStatic fun backoffDelayMs(attempt: Int): Long {
        // A negative attempt gets the floor instead of a shorter delay.
        if (attempt < 0) return BACKOFF_MS
        var d = BACKOFF_MS
        // Doubling stops once d reaches half the ceiling, so d never exceeds the ceiling and
        // cannot overflow. The 20-iteration cap bounds the loop for huge attempts.
        for (i in 0 until attempt.coerceAtMost(20)) {
            // Attempt 0 waits 10 s, 5 waits 320 s and 6 waits 640 s. Attempt 7 and later return
            // the 900 s ceiling here.
            if (d >= BACKOFF_MAX_MS / 2) return BACKOFF_MAX_MS
            d *= 2
        }
        return d.coerceAtMost(BACKOFF_MAX_MS)
    }

    /** Max retries before we stop and notify the failure instead of
     *  retrying forever. */
    const val MAX_ATTEMPTS = 5

    /** True once the run count has exhausted retries → surface a failed
     *  notification rather than retry again. */
    @JvmStatic fun shouldGiveUp(runAttempt: Int): Boolean =
        runAttempt >= MAX_ATTEMPTS - 1

    /** Whether a scheduling failure degrades the background download to a
     *  notification-only outcome; currently always true. */
    @JvmStatic fun degradeToNotificationOnly(e: Throwable): Boolean = true

    /** Whether a download killed mid-flight is restarted; always on. */
    @JvmStatic fun restartAfterKill(): Boolean = true

    // ── Partial-file names ───────────────────────────────────────────
    //
    // STT: each declared file is staged as <name>.part. LLM: staged as
    // <dest>.part.<assetId>.

    @JvmStatic fun sttPartNames(fileNames: List<String>): List<String> =
        fileNames.map { "$it.part" }

    /**
     * The asset id in the name keeps a partial from a different asset from being treated as this
     * download's.
     */
    @JvmStatic fun llmPartName(destName: String, assetId: String): String =
        "$destName.part.$assetId"

    /**
     * The trailing '.' means only names with a part-suffix, like "x.part.abc", match this prefix,
     * not "x.partial".
     */
    @JvmStatic fun llmPartPrefix(destName: String): String = "$destName.part."

    /** With no asset id any `<dest>.part.` file counts as ours. */
    @JvmStatic fun isOwnLlmPart(fileName: String, destName: String, assetId: String): Boolean =
        if (assetId.isNotEmpty()) fileName == llmPartName(destName, assetId)
        else fileName.startsWith(llmPartPrefix(destName))

    /** Any in-flight staging artifact. */
    @JvmStatic fun isPartialName(name: String): Boolean = name.contains(".part")

    /** Recover {kind, id} from a work name. Inverse of [workNameFor] given the
     *  two known kinds (a kind itself contains no dash, so the first dash
     *  after the prefix is the separator). Null on anything that isn't ours
     *  or has an empty id. */
    @JvmStatic fun kindIdFromWorkName(workName: String): Pair<String, String>? {
        // Round trip yields the cleaned id, not the raw one. workNameFor("llm", "My Model") gives
        // "mw-dl-llm-my-model", which comes back as ("llm", "my-model").
        val prefix = "$WORK_PREFIX-"
        if (!workName.startsWith(prefix)) return null
        val rest = workName.removePrefix(prefix)
        val sep = rest.indexOf('-')
        // Returns null when there is no dash or the kind is empty.
        if (sep <= 0) return null
        val kind = rest.substring(0, sep)
        // Only the first dash splits, so later dashes stay in the id.
        val id = rest.substring(sep + 1)
        return if ((kind == KIND_STT || kind == KIND_LLM) && id.isNotEmpty()) kind to id else null
    }

    /**
     * Percent complete for a determinate progress bar, or null when the total
     * is unknown so the UI shows indeterminate progress instead.
     */
    @JvmStatic fun progressPercent(receivedBytes: Long, totalBytes: Long?): Int? {
        // Returning null here makes the notification show an indeterminate bar.
        if (totalBytes == null || totalBytes <= 0L || receivedBytes < 0L) return null
        val pct = (receivedBytes.toDouble() / totalBytes.toDouble())
        // Over-reported bytes clamp to 100. toInt truncates, so 999 of 1000 bytes shows 99 and 100
        // appears only at completion.
        return (pct.coerceIn(0.0, 1.0) * 100).toInt()
    }

    /**
     * The LocalModelDownload row state for a model the worker is mid-pull:
     * delegates to resolve() with `running` forced true and the caller's
     * presence/mismatch facts.
     */
    @JvmStatic fun rowWhileRunning(
        packPresent: Boolean,
        packMismatch: Boolean,
    ): LocalModelDownload.RowState =
        LocalModelDownload.resolve(
            packPresent = packPresent,
            packMismatch = packMismatch,
            downloading = true,
            error = null,
        )

    /** What the observer should do for one model's work state: keep showing
     *  progress, flip the row to done, show the failure, or clear it. */
    enum class WorkRowAction { TRACK, DONE, FAILED, CLEARED }

    /**
     * Takes the state name as a string so this stays plain Kotlin. Any unrecognised name clears
     * the row.
     */
    @JvmStatic fun actionForWorkState(stateName: String): WorkRowAction = when (stateName) {
        "ENQUEUED", "RUNNING", "BLOCKED" -> WorkRowAction.TRACK
        "SUCCEEDED" -> WorkRowAction.DONE
        "FAILED" -> WorkRowAction.FAILED
        "CANCELLED" -> WorkRowAction.CLEARED
        else -> WorkRowAction.CLEARED  // unknown ⇒ safe default: clear
    }

    /**
     * Network/battery/storage constraints for a background download, as a
     * plain value a test can assert directly.
     */
    data class BgConstraints(
        /** true ⇒ require an unmetered (Wi-Fi) network. */
        val requireUnmetered: Boolean = true,
        /** true ⇒ don't run on a low battery. */
        val requireBatteryNotLow: Boolean = true,
        /** true ⇒ don't run on low storage. */
        val requireStorageNotLow: Boolean = true,
    ) {
        /**
         * All three constraints are on: unmetered network, battery not low and storage not low.
         */
        companion object {
            /** All three constraints on. */
            val DEFAULT = BgConstraints()
        }
    }

    /** Resolve the Settings deep-link target for a model kind: LLM kinds land
     *  in the local LLM card, everything else in the local STT card. */
    @JvmStatic fun targetForKind(kind: String?): String =
        if (kind == KIND_LLM) TARGET_LLM else TARGET_STT
}
