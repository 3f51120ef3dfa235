package com.galverex.mobile

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Log
import androidx.core.content.edit
import java.io.File
import java.io.IOException
import java.util.IdentityHashMap

/**
 * On-device STT via sherpa-onnx, reached through reflection. The default pack
 * ships Moonshine-v2-Tiny; PCM is VAD-chunked before decoding and the text is
 * post-processed with snippet expansion and word boosting.
 */
object LocalStt {
    const val PACK_REL_DIR = "models/sherpa-moonshine-v2-tiny.en"
    const val PACK_ID = "sherpa-onnx-moonshine-tiny-en-quantized-2026-02-27"
    const val ENGINE_NAME = "local moonshine-v2-tiny.en"

    private const val TAG = "MwLocalStt"

    const val ENCODER = "encoder_model.ort"
    const val MERGED_DECODER = "decoder_model_merged.ort"
    const val TOKENS = "tokens.txt"

    // ----- pack download (delegates to the generic store) --------------------

    fun moonshineEntry(): LocalSttModels.Entry = LocalSttModels.findById("moonshine-tiny-en")

    data class PackAsset(val fileName: String, val url: String, val sha256: String, val sizeBytes: Long)

    fun packAssets(): List<PackAsset> = moonshineEntry().files.map {
        PackAsset(it.name, it.url, it.sha256, it.sizeBytes)
    }

    fun packDir(filesDir: File): File = File(filesDir, PACK_REL_DIR)

    /** True when encoder, merged decoder and tokens all exist and are non-empty. */
    fun isAvailable(filesDir: File): Boolean {
        val dir = packDir(filesDir)
        // This checks only the fixed Moonshine file names under PACK_REL_DIR, whichever model is
        // selected.
        return listOf(ENCODER, MERGED_DECODER, TOKENS).all { name ->
            val f = File(dir, name)
            f.isFile && f.length() > 0L
        }
    }

    fun packState(filesDir: File): LocalModelDownload.RowState =
        LocalSttModels.stateFor(filesDir, moonshineEntry())

    @Throws(IOException::class)
    fun downloadPack(filesDir: File, onProgress: (bytes: Long, total: Long) -> Unit = { _, _ -> }) =
        LocalSttModels.download(filesDir, moonshineEntry(), onProgress)

    fun deletePack(filesDir: File) = LocalSttModels.delete(filesDir, moonshineEntry())

    // ----- active-model selection when several are installed -----------------

    /** The currently selected local STT model. */
    fun selectedEntry(prefs: SharedPreferences): LocalSttModels.Entry =
        LocalSttModels.findById(prefs.getString("local_stt_model", "moonshine-tiny-en"))

    /** Persist the user's selection and drop the resident recognizer so the next
     *  dictation loads the new model. */
    fun setSelectedEntry(prefs: SharedPreferences, id: String) {
        prefs.edit { putString("local_stt_model", id) }
        // Unloading right away frees the old model's memory before the next dictation, rather than
        // waiting for the key mismatch in transcribe.
        unload()
    }

    /** Engine label for history when a local model produced a row. */
    fun engineName(entry: LocalSttModels.Entry): String = "local ${entry.id}"

    // ----- VAD chunking (16 kHz mono PCM16) -----------------------------------

    const val MAX_CHUNK_SECS = 8.0
    const val MIN_CHUNK_SECS = 1.0
    const val SILENCE_CUT_SECS = 0.3
    const val VAD_RMS_THRESHOLD = 0.02f
    const val VAD_FRAME_SAMPLES = 320 // 20ms frames @ 16 kHz

    /** Split `pcm` (16 kHz mono i16) into cut ranges, preferring silence gaps. */
    fun chunkPcm(pcm: ShortArray, sampleRate: Int = 16_000): List<IntRange> {
        if (pcm.isEmpty() || sampleRate <= 0) return emptyList()
        // There are 20 ms frames, which is 320 samples at 16 kHz. The floor of 1 keeps the
        // division safe for tiny sample rates.
        val frameLen = (sampleRate / 50).coerceAtLeast(1) // 20ms
        // At 16 kHz this gives 128000 samples (8 s) for the maximum and 16000 (1 s) for the
        // minimum.
        val maxSamples = (MAX_CHUNK_SECS * sampleRate).toInt()
        val minSamples = (MIN_CHUNK_SECS * sampleRate).toInt()
        // At 16 kHz this is 4800 / 320 = 15 frames of silence (0.3 s) before a cut is allowed. The
        // floor of 1 keeps very low sample rates working.
        val cutSilenceFrames = ((SILENCE_CUT_SECS * sampleRate).toInt() / frameLen).coerceAtLeast(1)

        // Per-frame speech flags.
        val frames = (pcm.size + frameLen - 1) / frameLen
        val isSpeech = BooleanArray(frames)
        for (f in 0 until frames) {
            val s = f * frameLen
            val e = minOf(s + frameLen, pcm.size)
            var sum = 0.0
            for (i in s until e) {
                val v = pcm[i] / 32768.0
                sum += v * v
            }
            // A frame counts as speech when the RMS of its samples, scaled to [-1, 1), is at least
            // 0.02, which is about -34 dBFS. For example, a steady amplitude of 656 gives
            // 656/32768 ≈ 0.02.
            isSpeech[f] = kotlin.math.sqrt(sum / (e - s).coerceAtLeast(1)) >= VAD_RMS_THRESHOLD
        }

        val out = mutableListOf<IntRange>()
        var chunkStart = 0
        var silentRun = 0
        var chunkHasSpeech = false
        // Each flush starts a fresh chunk at the cut point, with speech and silence tracking
        // reset.
        fun flush(endSample: Int) {
            if (endSample > chunkStart) out.add(chunkStart until endSample)
            chunkStart = endSample
            chunkHasSpeech = false
            silentRun = 0
        }

        for (f in 0 until frames) {
            val frameStart = f * frameLen
            var frameEnd = minOf(frameStart + frameLen, pcm.size)
            if (isSpeech[f]) { chunkHasSpeech = true; silentRun = 0 } else silentRun++
            val chunkLen = (f + 1) * frameLen - chunkStart
            // chunkLen is frame-aligned, so it can be larger than the real length on the last
            // partial frame. The second test uses the real frameEnd, so a forced cut never leaves
            // a chunk shorter than 1 s.
            val wouldExceedMax = chunkLen >= maxSamples && (frameEnd - chunkStart) >= minSamples
            // A silence cut needs at least 1 s of audio before the silent run. At 16 kHz with 15
            // silent frames, that means chunkLen >= 16000 + 15*320 = 20800, so the part that is
            // kept is never shorter than the minimum.
            val cutAtSilence = silentRun >= cutSilenceFrames && chunkLen >= minSamples + silentRun * frameLen
            // Only cut chunks that contain speech.
            if ((wouldExceedMax || cutAtSilence) && chunkHasSpeech) {
                if (cutAtSilence && !wouldExceedMax) {
                    // This moves the cut back to where the silent run began, so the trailing
                    // silence is not decoded. It never cuts earlier than chunkStart + minSamples.
                    // For example, if frameEnd is 40000 and silentRun is 15, the cut falls at
                    // 35200.
                    frameEnd = (frameEnd - silentRun * frameLen).coerceAtLeast(chunkStart + minSamples)
                }
                flush(frameEnd.coerceAtMost(pcm.size))
            }
        }
        if (chunkStart < pcm.size) {
            // Emit the tail only if it contains speech; a silent tail is dropped.
            val hasSpeechFrames = ((chunkStart + frameLen - 1) / frameLen until frames).any { f ->
                isSpeech[f]
            }
            if (hasSpeechFrames || chunkHasSpeech) {
                val last = out.lastOrNull()
                // If the previous chunk plus this tail add up to less than 1 s, the two become one
                // chunk that runs to the end of the buffer.
                if (last != null && (pcm.size - last.first) < minSamples) {
                    out[out.lastIndex] = last.first until pcm.size
                } else if (pcm.size - chunkStart < minSamples / 4 && last != null) {
                    // Very short trailing sliver — append to previous rather than new chunk.
                    out[out.lastIndex] = last.first until pcm.size
                } else {
                    out.add(chunkStart until pcm.size)
                }
            }
        }
        // Hard-split any chunk exceeding max length.
        val final = mutableListOf<IntRange>()
        for (r in out) {
            var s = r.first
            // A chunk may run up to one frame past the maximum before it is split, so a
            // 128320-sample chunk at 16 kHz stays whole. A 200000-sample chunk becomes 128000 +
            // 72000.
            while (r.last + 1 - s > maxSamples + frameLen) {
                final.add(s until s + maxSamples)
                s += maxSamples
            }
            if (r.last >= s) final.add(s..r.last)
        }
        return final
    }

    // ----- post-processing: snippet expansion + word boosting ----------------

    /** Split comma-separated triggers into one (trigger, replacement) pair each. */
    fun snippetPairs(snippets: List<Pair<String, String>>): List<Pair<String, String>> =
        snippets.flatMap { (trigger, replacement) ->
            trigger.split(',')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .map { it to replacement }
        }

    const val MAX_WORD_BOOST_WORDS = 128

    /// Fold for snippet compare: dotted capital İ → ASCII i; everything else
    /// uses simple single-char lowercase. Dotless ı is tolerated by the matcher.
    private fun foldTextChar(c: Char): Char {
        if (c == 'İ') return 'i'
        return c.lowercaseChar()
    }

    private data class SnippetTrigger(
        val pattern: List<Char>,
        /// True where the trigger source had `i`/`I`, so a dotless ı may match.
        val dotlessOk: List<Boolean>,
        val replacement: String,
    )

    private fun compileTrigger(trigger: String, replacement: String): SnippetTrigger? {
        val source = trigger.trim()
        /**
         * Dotted İ becomes i before lowercasing, which keeps the pattern the same length as the
         * source, so dotlessOk lines up by index.
         */
        val folded = source.replace('İ', 'i')
        if (folded.isEmpty()) return null
        val plain = folded.lowercase().toCharArray()
        val sourceChars = source.toCharArray()
        return SnippetTrigger(
            pattern = plain.toList(),
            dotlessOk = plain.indices.map { idx ->
                val orig = sourceChars.getOrNull(idx)
                orig == 'i' || orig == 'I'
            },
            replacement = replacement,
        )
    }

    private fun isWordChar(c: Char): Boolean = c.isLetterOrDigit() || c == '_'

    /** Expand whole-word triggers case-insensitively, longest trigger first. */
    fun expandSnippets(text: String, pairs: List<Pair<String, String>>): String {
        val triggers = pairs.mapNotNull { (trigger, replacement) -> compileTrigger(trigger, replacement) }
            .sortedByDescending { it.pattern.size }
        if (triggers.isEmpty()) return text
        val chars = text.toCharArray()
        val out = StringBuilder(text.length)
        var cursor = 0
        while (cursor < chars.size) {
            val atBoundary = cursor == 0 || !isWordChar(chars[cursor - 1])
            if (atBoundary) {
                var hit: SnippetTrigger? = null
                var hitLen = 0
                for (t in triggers) {
                    val n = t.pattern.size
                    if (cursor + n > chars.size) continue
                    var ok = true
                    for (k in 0 until n) {
                        val p = t.pattern[k]
                        val folded = foldTextChar(chars[cursor + k])
                        // A transcript ı also matches where the trigger had i or I.
                        val eq = folded == p ||
                            (t.dotlessOk[k] && (
                                (p == 'i' && folded == 'ı') || (p == 'ı' && folded == 'i')
                                ))
                        if (!eq) {
                            ok = false
                            break
                        }
                    }
                    // A match counts only when it ends at a word boundary. Together with
                    // atBoundary, this means a trigger never matches inside a longer word.
                    if (ok && (cursor + n == chars.size || !isWordChar(chars[cursor + n]))) {
                        hit = t
                        hitLen = n
                        break
                    }
                }
                if (hit != null) {
                    out.append(hit.replacement)
                    cursor += hitLen
                    continue
                }
            }
            out.append(chars[cursor])
            cursor += 1
        }
        return out.toString()
    }

    /// Fail-soft reads from core: any error yields an empty list.
    private fun loadSnippetsOrEmpty(): List<Pair<String, String>> =
        runCatching { CoreBridge.getSnippets() }.getOrDefault(emptyList())

    private fun loadWordsOrEmpty(): List<String> =
        runCatching { CoreBridge.getWords() }.getOrDefault(emptyList())

    /// Max Levenshtein distance scaled by the compared pair's longer length.
    private fun boostAllowedDistance(len: Int): Int = when {
        // Terms shorter than 4 characters only ever match exactly. A length of 4 or 5 allows one
        // edit, and longer terms allow two. For example, "gradel" against "gradle" has distance 2
        // at length 6, so it is boosted.
        len < 4 -> -1
        len <= 5 -> 1
        else -> 2
    }

    /// Levenshtein with a cap: returns `cap + 1` as soon as the distance is known
    /// to exceed `cap`.
    internal fun levenshteinCapped(a: String, b: String, cap: Int): Int {
        if (a == b) return 0
        if (cap < 0) return cap + 1
        if (a.isEmpty()) return b.length
        if (b.isEmpty()) return a.length
        // The difference in length is a lower bound on the distance, so when it exceeds the cap
        // the full table is skipped.
        if (kotlin.math.abs(a.length - b.length) > cap) return cap + 1
        var prev = IntArray(b.length + 1) { it }
        var current = IntArray(b.length + 1)
        for (i in 1..a.length) {
            current[0] = i
            var rowMin = current[0]
            for (j in 1..b.length) {
                val cost = if (a[i - 1] == b[j - 1]) 0 else 1
                current[j] = minOf(
                    prev[j] + 1,
                    current[j - 1] + 1,
                    prev[j - 1] + cost,
                )
                rowMin = minOf(rowMin, current[j])
            }
            // Each cell is at least the minimum of the row above it. Once a whole row is over the
            // cap, the final distance cannot come back under it.
            if (rowMin > cap) return cap + 1
            val tmp = prev
            prev = current
            current = tmp
        }
        return prev[b.length]
    }

    /// Boost rank order for one transcript token: exact case-insensitive twin →
    /// (tokens containing digits stop here) → capped Levenshtein with the same
    /// first letter → null.
    private fun canonicalBoostFor(token: String, words: List<String>): String? {
        if (token.isEmpty()) return null
        val folded = token.lowercase()
        // This exact-twin pass scans every word before any fuzzy match is tried. A case-only match
        // therefore wins over a near miss that appears earlier in the list.
        for (w in words) {
            val word = w.trim()
            // Entries that contain spaces are phrases and are handled in pass 2, not per token.
            if (word.isEmpty() || word.contains(' ')) continue
            val lw = word.lowercase()
            if (folded == lw && token != word) return word
        }
        // Tokens that contain digits are only ever recased, never fuzzily replaced.
        if (token.any { it.isDigit() }) return null
        for (w in words) {
            val word = w.trim()
            if (word.isEmpty() || word.contains(' ')) continue
            val lw = word.lowercase()
            if (folded == lw) continue
            val allowed = boostAllowedDistance(maxOf(token.length, word.length))
            // A fuzzy match must keep the same first letter, which limits how far a common word
            // can be rewritten.
            if (allowed < 0 || folded[0] != lw[0]) continue
            if (levenshteinCapped(folded, lw, allowed) <= allowed) return word
        }
        return null
    }

    /**
     * Deterministic word boosting: single-word terms are canonicalized per
     * token, then phrase terms are recased in place; otherwise identity.
     */
    fun applyWordBoost(text: String, words: List<String>): String {
        // The limit of 128 is applied after blanks are removed, so empty entries do not use up
        // slots.
        val cleaned = words.map { it.trim() }.filter { it.isNotEmpty() }.take(MAX_WORD_BOOST_WORDS)
        if (text.isEmpty() || cleaned.isEmpty()) return text
        val singles = cleaned.filter { !it.contains(' ') }
        val phrases = cleaned.filter { it.contains(' ') }
        // Sorting longest first means that when a token is close to several terms, the longer term
        // is the one tried first.
        val singlesSorted = singles.sortedByDescending { it.length }
        // Pass 1: per-token canonical boosting.
        val chars = text.toCharArray()
        val pass1 = StringBuilder(text.length)
        var i = 0
        while (i < chars.size) {
            if (isWordChar(chars[i])) {
                var j = i
                while (j < chars.size && isWordChar(chars[j])) j += 1
                val token = chars.concatToString(i, j)
                pass1.append(canonicalBoostFor(token, singlesSorted) ?: token)
                i = j
            } else {
                pass1.append(chars[i])
                i += 1
            }
        }
        // Pass 2: phrase terms, longest first, replaced wholesale.
        var result = pass1.toString()
        for (phrase in phrases.sortedByDescending { it.length }) {
            // This guard keeps the start range from going negative when the phrase is longer than
            // the text.
            if (phrase.length > result.length) continue
            // Only the first case-insensitive occurrence is examined. If that occurrence sits
            // inside a longer word, this phrase is left as it is.
            val start = (0..result.length - phrase.length).firstOrNull { s ->
                result.regionMatches(s, phrase, 0, phrase.length, ignoreCase = true)
            } ?: continue
            if (start != 0 && isWordChar(result[start - 1])) continue
            val end = start + phrase.length
            if (end != result.length && isWordChar(result[end])) continue
            val matched = result.substring(start, end)
            if (matched != phrase) {
                // The matched span takes the phrase's own casing. The length does not change,
                // because the match was character for character.
                result = result.substring(0, start) + phrase + result.substring(end)
            }
        }
        return result
    }

    /**
     * On-device post-processor: snippet expansion, then word boosting with the
     * user's dictionary.
     */
    fun postProcessLocal(
        text: String,
        snippets: List<Pair<String, String>>,
        words: List<String> = emptyList(),
    ): String {
        // Snippets are expanded first, so replacement text also goes through word boosting.
        val expanded = expandSnippets(text, snippetPairs(snippets))
        return applyWordBoost(expanded, words)
    }

    /** Convenience overload reading snippets + words from the running core. */
    fun postProcessLocal(text: String): String =
        runCatching {
            postProcessLocal(text, loadSnippetsOrEmpty(), loadWordsOrEmpty())
        }.getOrDefault(text)

    // ----- transcription ------------------------------------------------------

    data class Result(val text: String, val loadMs: Long, val decodeMs: Long, val chunks: Int)

    /**
     * Transcribe a PCM buffer using the user's selected installed local model.
     * Returns null if the selected pack is not installed or decoding fails.
     *
     * Reuses the resident recognizer while the keep-warm TTL is live and
     * releases it when the policy expires.
     */
    fun transcribe(context: Context, pcm16: ShortArray, sampleRate: Int = 16_000, language: String = "en"): Result? {
        return try {
            val prefs = context.getSharedPreferences("mw_state", Context.MODE_PRIVATE)
            val entry = selectedEntry(prefs)
            val dir = LocalSttModels.dirFor(context.filesDir, entry)
            if (!LocalSttModels.isInstalled(context.filesDir, entry)) return null
            if (pcm16.isEmpty()) return null
            // Whisper decode language for this entry. It is part of the cache key
            // so a language change re-creates the resident recognizer.
            val effectiveLang = LocalSttModels.whisperLanguageFor(language, entry)
            val ranges = chunkPcm(pcm16, sampleRate)
            // The transducer ignores VAD ranges, so audio with no speech frames is still decoded
            // on that path.
            if (ranges.isEmpty() && entry.engine != LocalSttModels.Engine.TRANSDUCER) return null

            // Key on path + model + language: a model switch or a different
            // language must not reuse a stale resident recognizer.
            val key = "${dir.absolutePath}|${entry.id}|$effectiveLang"
            val keep = LocalKeepWarm.readKeepSecs(prefs, LocalKeepWarm.KIND_STT, entry.id, LocalKeepWarm.INDEFINITE)
            var loadMs = 0L
            val now = LocalKeepWarm.nowMs()
            val rec: Any

            // The check, release and create steps all run under one lock, so two concurrent calls
            // never create two resident recognizers.
            synchronized(lock) {
                // Model/language switch: drop the old recognizer explicitly.
                if (recognizer != null && packKey != key) {
                    Log.i(TAG, "local keep: model switch, releasing resident recognizer")
                    releaseLocked(recognizer)
                    recognizer = null
                    packKey = null
                }
                // Idle expiry → release the resident recognizer.
                if (recognizer != null && LocalKeepWarm.isExpired(lastUsedMs, keep, now)) {
                    Log.i(
                        TAG,
                        "local keep: idle-expired ${entry.id} idle=${(now - lastUsedMs) / 1000}s keep=${keep}s, releasing",
                    )
                    releaseLocked(recognizer)
                    recognizer = null
                    packKey = null
                }
                if (recognizer != null && packKey == key) {
                    Log.i(TAG, "local keep: reusing resident ${entry.id}")
                    rec = recognizer!!
                } else {
                    val t0 = SystemClock.elapsedRealtime()
                    recognizer?.let { SherpaRunner.release(it) }
                    recognizer = null
                    val r = SherpaRunner.createRecognizer(dir, entry, effectiveLang)
                        ?: return null // native unavailable → server fallback
                    loadMs = SystemClock.elapsedRealtime() - t0
                    recognizer = r
                    packKey = key
                    rec = r
                }
                running[rec] = (running[rec] ?: 0) + 1
            }

            val sb = StringBuilder()
            var decodeMs = 0L
            try {
                if (entry.engine == LocalSttModels.Engine.TRANSDUCER) {
                    // Streaming model: feed the raw utterance via the online API. VAD
                    // ranges are ignored — the model handles internal segmentation.
                    val t1 = SystemClock.elapsedRealtime()
                    val utterance = SherpaRunner.decodeOnlineUtterance(rec, pcm16, sampleRate)
                    if (!utterance.isNullOrBlank()) sb.append(utterance.trim())
                    decodeMs = SystemClock.elapsedRealtime() - t1
                } else {
                    for (range in ranges) {
                        val slice = pcm16.sliceArray(range)
                        // Scaling by 32768 maps PCM16 into [-1, 1).
                        val f = FloatArray(slice.size) { i -> slice[i] / 32768.0f }
                        val t1 = SystemClock.elapsedRealtime()
                        val text = SherpaRunner.decodeChunkText(rec, f, sampleRate)
                        if (!text.isNullOrBlank()) {
                            // Non-blank chunk texts are joined with single spaces, and blank results
                            // are skipped.
                            if (sb.isNotEmpty()) sb.append(' ')
                            sb.append(text.trim())
                        }
                        decodeMs += SystemClock.elapsedRealtime() - t1
                    }
                }
            } finally {
                synchronized(lock) {
                    val left = running.getValue(rec) - 1
                    if (left > 0) running[rec] = left else running.remove(rec)
                    // The last decode on a recognizer released meanwhile releases it.
                    if (left == 0 && recognizer !== rec) SherpaRunner.release(rec)
                }
            }
            Log.i(TAG, "local decode chunks=${ranges.size} chars=${sb.length} loadMs=$loadMs decodeMs=$decodeMs")

            // Post-use lifecycle, reached only on the no-exception path. A keep of
            // 0 releases right after this decode; any other keep stamps last-used
            // so the next call either reuses or TTL-releases.
            synchronized(lock) {
                if (keep == LocalKeepWarm.IMMEDIATE) {
                    Log.i(TAG, "local keep: immediate policy, releasing ${entry.id}")
                    releaseLocked(recognizer)
                    recognizer = null
                    packKey = null
                    lastUsedMs = 0L
                } else {
                    lastUsedMs = LocalKeepWarm.nowMs()
                }
            }
            // The chunk count is the number of VAD ranges, and this holds for the transducer as
            // well.
            Result(sb.toString(), loadMs, decodeMs, ranges.size)
        } catch (e: UnsatisfiedLinkError) {
            Log.w(TAG, "sherpa native missing, fallback to server: ${e.message}")
            null
        } catch (e: OutOfMemoryError) {
            // Treat OOM like a failure so we fall back to server instead of a
            // hard crash. Drop the resident model so the next attempt is cheaper.
            Log.w(TAG, "local transcribe OOM, fallback to server")
            // unload is wrapped because it can fail again under memory pressure, and the null
            // fallback must still be returned.
            try {
                unload()
            } catch (_: Throwable) {
            }
            null
        } catch (e: Exception) {
            Log.w(TAG, "local transcribe failed, fallback to server: ${e.message}")
            null
        }
    }

    /** Decodes the buffer on-device only when the STT settings contain an
     *  enabled Local entry; returns (text, engine name) or null. */
    fun transcribeIfEnabled(context: Context, pcm16: ShortArray): Pair<String, String>? {
        return try {
            if (pcm16.isEmpty() || !isLocalEntryEnabled()) return null
            val prefs = context.getSharedPreferences("mw_state", Context.MODE_PRIVATE)
            val entry = selectedEntry(prefs)
            val lang = captureLanguage()
            val r = transcribe(context, pcm16, language = lang) ?: return null
            if (r.text.isBlank()) null else r.text to engineName(entry)
        } catch (e: OutOfMemoryError) {
            try { unload() } catch (_: Throwable) {}
            null
        } catch (e: Exception) {
            null
        }
    }

    /** The STT language code from core settings ("auto" when unset). */
    private fun captureLanguage(): String = try {
        val settings = CoreBridge.getSettings().getOrThrow()
        val stt = settings.optJSONObject("stt")
        val lang = stt?.optString("language", "auto") ?: "auto"
        // A blank stored language is treated as "auto".
        lang.ifBlank { "auto" }
    } catch (_: Exception) {
        "auto"
    }

    /** True only when the STT user-entry list contains an enabled local model. */
    private fun isLocalEntryEnabled(): Boolean = try {
        val settings = CoreBridge.getSettings().getOrThrow()
        val stt = settings.optJSONObject("stt") ?: return false
        val entries = stt.optJSONArray("entries") ?: return false
        var found = false
        for (i in 0 until entries.length()) {
            val e = entries.optJSONObject(i) ?: continue
            // An entry without an "enabled" field counts as enabled.
            if (e.optString("kind") == "Local" && e.optBoolean("enabled", true)) {
                found = true
                break
            }
        }
        found
    } catch (_: Exception) {
        false
    }

    // ----- keep-warm resident recognizer (process-level) ----------------------

    /** Resident recognizer keyed by `"<dir>|<modelId>|<language>"`. At most one at a time. */
    @Volatile private var recognizer: Any? = null
    @Volatile private var packKey: String? = null
    /** Time of the last use from [LocalKeepWarm.nowMs]; 0 after release. */
    @Volatile private var lastUsedMs: Long = 0L
    private val lock = Any()
    /** Decodes running on each recognizer, guarded by [lock]. */
    private val running = IdentityHashMap<Any, Int>()

    /** Caller holds [lock]. A recognizer that a decode still uses is released by its last decode. */
    private fun releaseLocked(rec: Any?) { if (rec != null && rec !in running) SherpaRunner.release(rec) }

    /** Release any resident recognizer and clear its key and last-use time. */
    fun unload() = synchronized(lock) {
        releaseLocked(recognizer)
        recognizer = null
        packKey = null
        lastUsedMs = 0L
    }

    /**
     * Reflective sherpa-onnx bridge. All sherpa classes/methods are resolved at
     * runtime, so a missing runtime degrades to null instead of a crash.
     */
    internal object SherpaRunner {
        private const val ONLINE_TAIL_PAD_SAMPLES = 9600
        private const val PKG = "com.k2fsa.sherpa.onnx"

        /** True when the sherpa runtime is linked (OfflineRecognizer present). */
        fun isSupported(): Boolean = loadClass("$PKG.OfflineRecognizer") != null

        internal fun loadClass(name: String): Class<*>? =
            try { Class.forName(name) } catch (_: Exception) { null } catch (_: LinkageError) { null }

        private fun newOf(name: String): Any? = try {
            loadClass(name)?.getDeclaredConstructor()?.newInstance()
        } catch (_: Exception) { null } catch (_: LinkageError) { null }

        /** Invoke the first public method named [method] with exactly `args.size`
         *  parameters; null when missing or on failure. */
        private fun call(target: Any, method: String, vararg args: Any?): Any? = try {
            // The method is chosen by name and parameter count only. If there are overloads with
            // the same count, the first one reflection lists is used.
            val m = target.javaClass.methods.firstOrNull {
                it.name == method && it.parameterCount == args.size
            } ?: return null
            m.invoke(target, *args)
        } catch (_: Exception) { null } catch (_: LinkageError) { null }

        /// Like [call], but logs missing methods and invocation failures.
        private fun callOnline(target: Any, method: String, vararg args: Any?): Any? = try {
            val m = target.javaClass.methods.firstOrNull {
                it.name == method && it.parameterCount == args.size
            } ?: run {
                Log.w(TAG, "online missing $method/${args.size}")
                return null
            }
            m.invoke(target, *args)
        } catch (e: Exception) {
            Log.w(TAG, "online $method threw ${e.javaClass.simpleName}: ${e.message}")
            null
        } catch (e: LinkageError) {
            Log.w(TAG, "online $method linkage ${e.javaClass.simpleName}: ${e.message}")
            null
        }

        /** Build an OfflineModelConfig with the given Moonshine or Whisper sub-config. */
        private fun modelConfig(
            moonshine: Any? = null,
            whisper: Any? = null,
            tokens: String,
        ): Any? {
            val mc = newOf("$PKG.OfflineModelConfig") ?: return null
            moonshine?.let { call(mc, "setMoonshine", it) }
            whisper?.let { call(mc, "setWhisper", it) }
            call(mc, "setNumThreads", 2)
            call(mc, "setProvider", "cpu")
            call(mc, "setTokens", tokens)
            return mc
        }

        /**
         * Build a non-streaming OfflineRecognizer for [entry]'s engine; streaming
         * transducers go to [createOnlineRecognizer]. Null when sherpa is missing
         * or the config cannot be built.
         */
        fun createRecognizer(dir: File, entry: LocalSttModels.Entry, whisperLang: String): Any? {
            return try {
                // If no file ends in tokens.txt, first throws NoSuchElementException. The catch
                // below turns that into null.
                val tokens = entry.files.first { it.name.endsWith(TOKENS) }
                    .let { File(dir, it.name).absolutePath }

                val model: Any? = when (entry.engine) {
                    LocalSttModels.Engine.MOONSHINE -> modelConfig(
                        moonshine = newOf("$PKG.OfflineMoonshineModelConfig")?.also { m ->
                            call(m, "setEncoder", File(dir, ENCODER).absolutePath)
                            // Moonshine uses the fixed file names from this object's constants.
                            // Whisper and transducer entries find their files by substring in the
                            // entry's file list.
                            call(m, "setMergedDecoder", File(dir, MERGED_DECODER).absolutePath)
                        } ?: return null,
                        tokens = tokens,
                    )
                    LocalSttModels.Engine.WHISPER -> {
                        val enc = entry.files.first { it.name.contains("encoder") }.name
                        val dec = entry.files.first { it.name.contains("decoder") }.name
                        modelConfig(
                            whisper = newOf("$PKG.OfflineWhisperModelConfig")?.also { w ->
                                call(w, "setEncoder", File(dir, enc).absolutePath)
                                call(w, "setDecoder", File(dir, dec).absolutePath)
                                // Whisper needs a spoken-language tag.
                                call(w, "setLanguage", whisperLang)
                                call(w, "setTask", "transcribe")
                                call(w, "setTailPaddings", 1000)
                                call(w, "setEnableTokenTimestamps", false)
                                call(w, "setEnableSegmentTimestamps", false)
                            } ?: return null,
                            tokens = tokens,
                        )
                    }
                    // Streaming transducer → OnlineRecognizer, never the offline path.
                    LocalSttModels.Engine.TRANSDUCER ->
                        return createOnlineRecognizer(dir, entry)
                } ?: return null

                val feat = newOf("$PKG.FeatureConfig")?.also {
                    call(it, "setSampleRate", 16000)
                    call(it, "setFeatureDim", 80)
                } ?: return null

                val config = newOf("$PKG.OfflineRecognizerConfig")?.also { c ->
                    call(c, "setFeatConfig", feat)
                    call(c, "setModelConfig", model)
                    call(c, "setDecodingMethod", "greedy_search")
                    call(c, "setMaxActivePaths", 4)
                } ?: return null

                val recCls = loadClass("$PKG.OfflineRecognizer") ?: return null
                // Two-argument constructor, called with a null first argument and the config.
                val ctor = recCls.constructors.firstOrNull { it.parameterCount == 2 } ?: return null
                ctor.newInstance(null, config)
            } catch (e: Exception) {
                Log.w(TAG, "recognizer create failed"); null
            } catch (e: UnsatisfiedLinkError) {
                Log.w(TAG, "sherpa native missing"); null
            } catch (e: LinkageError) { Log.w(TAG, "sherpa classes missing (lite build?)"); null }
        }

        fun decodeChunkText(rec: Any, samples: FloatArray, sampleRate: Int): String? { return try {
            val stream = call(rec, "createStream") ?: return null
            try {
                call(stream, "acceptWaveform", samples, sampleRate)
                call(rec, "decode", stream)
                // An early return here still runs the finally block, so the stream is released.
                call(call(rec, "getResult", stream) ?: return null, "getText") as? String
            } finally {
                call(stream, "release")
            }
        } catch (_: Exception) { null } catch (_: UnsatisfiedLinkError) { null } catch (_: LinkageError) { null } }

        /// Build a streaming OnlineRecognizer for a transducer entry: the
        /// encoder/decoder/joiner paths + tokens, greedy_search, then
        /// `OnlineRecognizer(null, config)`.
        fun createOnlineRecognizer(dir: File, entry: LocalSttModels.Entry): Any? {
            return try {
                val tokens = entry.files.first { it.name.endsWith(TOKENS) }
                    .let { File(dir, it.name).absolutePath }

                // This returns the first entry file whose name contains any of the keys. If none
                // does, first throws, and the catch below maps that to null.
                fun fileFor(vararg keys: String): String =
                    File(dir, entry.files.first { f -> keys.any { k -> f.name.contains(k) } }.name)
                        .absolutePath

                val transducer = newOf("$PKG.OnlineTransducerModelConfig")?.also { t ->
                    call(t, "setEncoder", fileFor("encoder"))
                    call(t, "setDecoder", fileFor("decoder"))
                    call(t, "setJoiner", fileFor("joiner"))
                } ?: return null

            val model = newOf("$PKG.OnlineModelConfig")?.also { m ->
                    call(m, "setTransducer", transducer)
                    call(m, "setTokens", tokens)
                    call(m, "setProvider", "cpu")
                } ?: return null

                val feat = newOf("$PKG.FeatureConfig")?.also {
                    call(it, "setSampleRate", 16000)
                    call(it, "setFeatureDim", 80)
                } ?: return null

                val config = newOf("$PKG.OnlineRecognizerConfig")?.also { c ->
                    call(c, "setFeatConfig", feat)
                    call(c, "setModelConfig", model)
                    call(c, "setDecodingMethod", "greedy_search")
                    call(c, "setMaxActivePaths", 4)
                } ?: return null

                val recCls = loadClass("$PKG.OnlineRecognizer") ?: return null
                val ctor = recCls.constructors.firstOrNull { it.parameterCount == 2 } ?: return null
                ctor.newInstance(null, config)
            } catch (e: Exception) {
                Log.w(TAG, "online recognizer create failed"); null
            } catch (e: UnsatisfiedLinkError) {
                Log.w(TAG, "sherpa native missing"); null
            } catch (e: LinkageError) { Log.w(TAG, "sherpa classes missing (lite build?)"); null }
        }

        /// Feed a finished utterance through the online streaming model and read
        /// the whole-utterance text (one utterance per call, inputFinished() at
        /// the end).
        ///
        /// Audio is fed in 100ms slices (at least 1600 samples), pumping decode
        /// after each slice; then tail silence is padded, input is marked
        /// finished and the decoder is drained before reading the result.
        fun decodeOnlineUtterance(rec: Any, pcm16: ShortArray, sampleRate: Int): String? {
            val stream = try {
                // createStream is called with a single empty-string argument.
                callOnline(rec, "createStream", "")
            } catch (_: Exception) {
                return null
            } catch (_: UnsatisfiedLinkError) {
                return null
            } catch (_: LinkageError) {
                return null
            }
            // Without a stream there is nothing to feed.
            if (stream == null) {
                Log.w(TAG, "online stream create failed")
                return null
            }
            return try {
                // At 16 kHz a slice is 1600 samples (100 ms). The floor makes lower rates use
                // larger slices, for example 200 ms at 8 kHz.
                val slice = (sampleRate / 10).coerceAtLeast(1_600)
                var iters = 0
                var slices = 0
                var offset = 0
                while (offset < pcm16.size) {
                    val end = minOf(offset + slice, pcm16.size)
                    val floats = FloatArray(end - offset) { i -> pcm16[offset + i] / 32768.0f }
                    callOnline(stream, "acceptWaveform", floats, sampleRate)
                    slices += 1
                    var guard = 0
                    // This guard limits decode calls to 50 per slice, so a stream that stays ready
                    // cannot hang the loop.
                    while (callOnline(rec, "isReady", stream) == true && guard++ < 50) {
                        callOnline(rec, "decode", stream)
                        iters += 1
                    }
                    offset = end
                }

                // The zero samples added here are 9600 long, which is 0.6 s at 16 kHz. They let
                // the model emit the last words before input is marked finished.
                callOnline(stream, "acceptWaveform", FloatArray(ONLINE_TAIL_PAD_SAMPLES), sampleRate)
                callOnline(stream, "inputFinished")
                var guard = 0
                // This loop drains the decoder after inputFinished, with a limit of 1000 decode
                // calls.
                while (callOnline(rec, "isReady", stream) == true && guard++ < 1_000) {
                    callOnline(rec, "decode", stream)
                    iters += 1
                }

                // The endpoint flag is only logged. It does not affect the returned text.
                val endpoint = callOnline(rec, "isEndpoint", stream) as? Boolean
                val result = callOnline(rec, "getResult", stream)
                if (result == null) {
                    Log.w(TAG, "online getResult null fed=${pcm16.size} slices=$slices iters=$iters")
                    return null
                }
                val text = callOnline(result, "getText") as? String
                // The token count is used only for the log, and -1 means the result exposed no
                // token array.
                val tokenCount = (callOnline(result, "getTokens") as? Array<*>)?.size ?: -1
                Log.i(
                    TAG,
                    "online utterance fed=${pcm16.size} slices=$slices " +
                        "iters=$iters endpoint=$endpoint tokens=$tokenCount chars=${text?.length ?: -1}",
                )
                text
            } catch (_: Exception) {
                null
            } catch (_: LinkageError) {
                null
            } finally {
                // The stream is released on every path after it was created, including the early
                // return when getResult is null.
                call(stream, "release")
            }
        }

        fun release(rec: Any?) { if (rec != null) call(rec, "release") }
    }
}
