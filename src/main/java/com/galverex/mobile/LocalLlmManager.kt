package com.galverex.mobile

import android.content.Context
import android.os.StatFs
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.security.MessageDigest
import java.util.IdentityHashMap
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * On-device LLM for the transcript cleanup step: hold the model file, report
 * its status, build the prompt, download the model, and run generation via
 * MediaPipe `tasks-genai` or the LiteRT-LM bridge. Both runtimes are resolved
 * reflectively so this file compiles and runs whether or not they are on the
 * classpath.
 */
object LocalLlmManager {
    /**
     * This holds the same string as RUNTIME_MEDIAPIPE.
     */
    const val PROVIDER = "mediapipe"
    const val DEFAULT_TASK_NAME = "cleanup.task"
    /** Manifest entry runtimes. */
    const val RUNTIME_MEDIAPIPE = "mediapipe"  // MediaPipe LLM Inference (.task)
    const val RUNTIME_LITERTLM = "litertlm"    // LiteRT-LM (.litertlm)

    /** Manifest asset row. */
    data class ModelAsset(
        val id: String,
        val url: String,
        val sha256: String,
        val sizeBytes: Long,
        val minRamMb: Long = 0,
        val runtime: String = RUNTIME_MEDIAPIPE,
    )

    /** Where the installed cleanup model lives under [dir]. */
    fun defaultTaskFile(dir: File): File = File(File(dir, "models"), DEFAULT_TASK_NAME)

    /**
     * Parse the pinned model manifest. A flat, known schema parsed with plain
     * regex (no JSON dependency).
     */
    fun parseManifest(json: String): List<ModelAsset> {
        /**
         * The first '[' and the last ']' bound the models array, so the manifest is expected to
         * hold a single top-level array.
         */
        val open = json.indexOf('[')
        val close = json.lastIndexOf(']')
        require(open >= 0 && close > open) { "manifest has no models[]" }
        val body = json.substring(open + 1, close)
        /**
         * An empty models array yields an empty list rather than an error.
         */
        if (body.isBlank()) return emptyList()
        // Split on entry boundaries: each object is "{ ... }" at top level.
        return body.split(Regex("\\},\\s*\\{")).mapIndexed { i, raw ->
            var obj = raw.trim()
            // The split consumes the braces at each boundary, so they are restored here. For
            // example, "{a},{b}" splits into "{a" and "b}", which become "{a}" and "{b}".
            if (i > 0) obj = "{$obj"
            if (!obj.endsWith("}")) obj += "}"
            // A value is the text up to the next double quote. The first occurrence of a key wins.
            fun strField(name: String): String = Regex("\"$name\"\\s*:\\s*\"([^\"]*)\"")
                .find(obj)?.groupValues?.get(1)
                ?: throw IllegalArgumentException("manifest entry lacks $name")
            // Only unsigned digits match, so a negative or fractional size counts as missing. A
            // value beyond Long range throws NumberFormatException.
            fun longField(name: String): Long = Regex("\"$name\"\\s*:\\s*(\\d+)")
                .find(obj)?.groupValues?.get(1)?.toLong()
                ?: throw IllegalArgumentException("manifest entry lacks $name")
            // Optional keys (absent = defaults).
            fun optLongField(name: String): Long = Regex("\"$name\"\\s*:\\s*(\\d+)")
                .find(obj)?.groupValues?.get(1)?.toLong() ?: 0
            fun optStrField(name: String, default: String): String =
                Regex("\"$name\"\\s*:\\s*\"([^\"]*)\"").find(obj)?.groupValues?.get(1) ?: default
            ModelAsset(
                id = strField("id"),
                url = strField("url"),
                sha256 = strField("sha256"),
                sizeBytes = longField("size_bytes"),
                minRamMb = optLongField("min_ram_mb"),
                runtime = optStrField("runtime", RUNTIME_MEDIAPIPE),
            )
        }
    }

    /** On-disk file extension per runtime: `.litertlm` for LiteRT-LM,
     *  `.task` for everything else. */
    @JvmStatic
    fun extForRuntime(runtime: String): String = if (runtime == RUNTIME_LITERTLM) "litertlm" else "task"

    /** True iff the final path component of [modelPath] carries a `-gpu.`
     *  marker (case-insensitive), i.e. the model prefers the GPU path. */
    @JvmStatic
    fun preferGpuFor(modelPath: String): Boolean =
        modelPath.substringAfterLast('/').substringAfterLast('\\').contains("-gpu.", ignoreCase = true)

    /** Installed-model status. */
    data class Status(
        val provider: String = PROVIDER,
        val modelPath: String,
        val ready: Boolean,
        val sizeBytes: Long?,
    )

    /** Assemble the cleanup prompt (system instructions + transcript wrapped
     *  as data). */
    fun buildPrompt(system: String, transcript: String): String =
        "$system\n\n<transcript>$transcript</transcript>"

    /** The self-test transcript — a fixed constant so self-test requests are
     *  identical. */
    const val SELFTEST_TRANSCRIPT = "this is a test"

    /** The self-test prompt: the real cleanup system prompt + the fixed
     *  transcript. */
    fun selfTestPrompt(system: String): String = buildPrompt(system, SELFTEST_TRANSCRIPT)

    /** Bounded excerpt cap — the self-test result carries an excerpt, never
     *  the full output. */
    const val SELFTEST_EXCERPT_MAX = 120

    /** Hard timeout for the self-test generation. */
    const val SELFTEST_TIMEOUT_MS = 60_000L

    /** Self-test outcome. */
    data class SelfTestResult(
        val passed: Boolean,
        val latencyMs: Long,
        val excerpt: String,
        val error: String?,
        val timedOut: Boolean,
    )

    /** Collapse provider output to a single-line bounded excerpt: whitespace
     *  runs → one space, trim, cut to [maxChars] with an ellipsis appended
     *  only when something was cut. */
    fun selfTestExcerpt(output: String, maxChars: Int = SELFTEST_EXCERPT_MAX): String {
        /**
         * Whitespace runs collapse to one space. For example, "a\n\n  b " becomes "a b". A cut
         * result is at most maxChars + 1 characters, including the ellipsis.
         */
        val text = output.replace(Regex("\\s+"), " ").trim()
        return if (text.length <= maxChars) text else text.take(maxChars).trimEnd() + "…"
    }

    /**
     * Map a provider outcome (or failure) to a [SelfTestResult]. [output] null
     * means the provider threw ([error] = its root message); a fast-but-empty
     * success fails; an over-deadline success is still failed (hard timeout)
     * — but the excerpt stays populated. Pure — the timeout decision is a
     * plain time comparison, the caller measures [latencyMs].
     */
    fun mapSelfTestResult(
        output: String?,
        latencyMs: Long,
        timeoutMs: Long,
        error: String?,
    ): SelfTestResult {
        // The comparison is strict. For example, latency 60000 with timeout 60000 is not timed
        // out, while 60001 is.
        val timedOut = latencyMs > timeoutMs
        val excerpt = when {
            // Output is preferred over the error text for the excerpt, so a slow success still
            // shows what was produced.
            !output.isNullOrBlank() -> selfTestExcerpt(output)
            !error.isNullOrBlank() -> selfTestExcerpt(error)
            else -> ""
        }
        // Any non-null error fails the result even if output is present. Blank output, such as "
        // ", also fails.
        return if (error != null || timedOut || output.isNullOrBlank()) {
            SelfTestResult(
                passed = false, latencyMs = latencyMs, excerpt = excerpt,
                error = error, timedOut = timedOut,
            )
        } else {
            SelfTestResult(
                passed = true, latencyMs = latencyMs, excerpt = excerpt,
                error = null, timedOut = false,
            )
        }
    }

    /**
     * Run the self-test: the fixed prompt through [generateFn], latency
     * measured on the wall clock, over [timeoutMs] → failed. Must be called
     * off the main thread ([generateFn] blocks on inference). [generateFn]
     * defaults to [generate] with [context], which loads the engine; injectable.
     */
    fun runSelfTest(
        taskFile: File,
        systemPrompt: String,
        timeoutMs: Long = SELFTEST_TIMEOUT_MS,
        context: Context? = null,
        generateFn: (File, String) -> String = { f, p -> generate(f, p, context = context) },
    ): SelfTestResult {
        val start = System.nanoTime()
        return try {
            // The timeout is only compared after generateFn returns. This call does not interrupt
            // a slow generation.
            val out = generateFn(taskFile, selfTestPrompt(systemPrompt))
            // nanoTime is monotonic, so wall-clock changes cannot skew latency. Dividing by
            // 1_000_000 converts nanoseconds to milliseconds.
            val latencyMs = (System.nanoTime() - start) / 1_000_000L
            mapSelfTestResult(out, latencyMs, timeoutMs, null)
        } catch (e: Exception) {
            val latencyMs = (System.nanoTime() - start) / 1_000_000L
            mapSelfTestResult(null, latencyMs, timeoutMs, rootMessage(e))
        }
    }

    /** Root-cause message for a [Throwable] — walk the cause chain to the
     *  deepest non-blank message, because wrapper exceptions often hide the
     *  real cause. Falls back to "failed". */
    @JvmStatic
    fun rootMessage(e: Throwable): String {
        var cur: Throwable? = e
        var best: String? = e.message
        while (cur != null) {
            // The deepest non-blank message wins. For example, RuntimeException("wrap") caused by
            // IOException("disk full") yields "disk full".
            if (!cur.message.isNullOrBlank()) best = cur.message
            cur = cur.cause
        }
        // If every message in the chain is null or blank, the result is "failed".
        return best?.takeIf { it.isNullOrBlank().not() } ?: "failed"
    }

    /**
     * ready reflects only that a regular file exists. No checksum is verified here.
     */
    fun statusFor(taskFile: File): Status = Status(
        modelPath = taskFile.absolutePath,
        ready = taskFile.isFile,
        sizeBytes = if (taskFile.isFile) taskFile.length() else null,
    )

    /**
     * Name of the XNNPACK weight-cache sidecar for a task artifact.
     *
     * @param taskFileName the .task artifact's on-disk name.
     */
    fun xnnpackCacheName(taskFileName: String): String = "$taskFileName.xnnpack_cache"

    /**
     * Link `<cacheDir>/<task>.xnnpack_cache` to the same name under
     * [modelsDir], so the engine's weight cache is written next to the model
     * artifact. Idempotent (an existing symlink is accepted); any failure —
     * e.g. API < 26 or a filesystem without symlink support — returns false.
     *
     * @param modelsDir the directory holding the model artifact.
     * @return true iff the link now exists (this call or earlier).
     */
    @JvmStatic
    @android.annotation.SuppressLint("NewApi")
    fun ensureWeightCacheLink(cacheDir: File, modelsDir: File, taskName: String): Boolean {
        return try {
            val link = File(cacheDir, xnnpackCacheName(taskName))
            val target = File(modelsDir, xnnpackCacheName(taskName))
            val linkPath = link.toPath()
            // Any existing symlink is accepted without checking its target.
            if (Files.isSymbolicLink(linkPath)) return true
            // delete(), unlike exists(), also clears a dangling symlink.
            try { link.delete() } catch (e: Exception) {}
            // The cache target need not exist yet, but its directory must exist for the engine to
            // write into it.
            target.parentFile?.mkdirs()
            // This throws if the path is still occupied; that failure is reported as false below.
            Files.createSymbolicLink(linkPath, target.toPath())
            true
        } catch (e: Exception) {
            false
        }
    }

    // ── Resumable download surface ─────────────────────────────────────────
    //
    // Identity = sha256 (the pin the manifest carries for integrity
    // verification).

    /** Hex sha256 of a file, streamed. */
    fun sha256Hex(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                // read returns -1 at end of stream.
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        // Each byte renders as two lowercase hex digits, giving 64 characters for SHA-256.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** True iff [file] exists and matches [expectedHex] (case-insensitive). */
    fun verifySha256(file: File, expectedHex: String): Boolean =
        file.isFile && sha256Hex(file).equals(expectedHex.trim(), ignoreCase = true)

    /**
     * What to do with an HTTP Range response. 206 appends to the partial;
     * any other 2xx restarts from zero; a non-2xx (other than 416) fails.
     * 416 means the server thinks we already hold it all: VERIFY if there is
     * a partial, else RESTART.
     */
    enum class ResumeAction { APPEND, RESTART, VERIFY, FAIL }

    /** Pure decision table — see [ResumeAction]. */
    @JvmStatic
    fun resumeAction(tmpLen: Long, httpCode: Int): ResumeAction = when {
        // 416 is tested before the 2xx range check, because it would otherwise map to FAIL. For
        // example, (0, 416) gives RESTART and (1024, 416) gives VERIFY.
        httpCode == 416 -> if (tmpLen > 0) ResumeAction.VERIFY else ResumeAction.RESTART
        httpCode !in 200..299 -> ResumeAction.FAIL
        // Only 206 means the server honoured the Range, so only 206 may append. A plain 200
        // carries the whole entity from byte zero.
        httpCode == 206 -> ResumeAction.APPEND
        else -> ResumeAction.RESTART
    }

    /** Per-asset partial file (`<dest>.part.<assetId>`) so an asset update
     *  never resumes a stale partial of a different entity. */
    fun partFileFor(dest: File, assetId: String): File =
        File(dest.parentFile, "${dest.name}.part.$assetId")

    /**
     * Storage preflight (decline up-front if free space < asset size). Pure
     * predicate.
     */
    fun hasFreeSpace(availableBytes: Long, requiredBytes: Long): Boolean =
        availableBytes >= requiredBytes

    /**
     * Resumable, integrity-pinned download of a manifest asset.
     *
     * - Streams to `<dest>.part.<assetId>` with a 64 KiB buffer, resuming via
     *   an HTTP Range request iff the partial length > 0.
     * - Verifies the final sha256 before the rename; a verified [dest]
     *   short-circuits to an immediate return (no network).
     * - Renames to [dest] only on success.
     * - A 2xx other than 206, or a 416 whose partial does not verify, restarts
     *   once from zero.
     *
     * No retry on errors: a mid-stream error propagates to the caller.
     *
     * [onProgress] receives `(downloadedBytes, totalBytes)`; `totalBytes == null`
     * when neither the server nor the manifest reports a size.
     */
    @JvmOverloads
    @Throws(IOException::class)
    fun downloadModel(
        asset: ModelAsset,
        dest: File,
        onProgress: (Long, Long?) -> Unit = { _, _ -> },
    ): File {
        // The parent directory must exist before StatFs is given its path and before the partial
        // is written.
        dest.parentFile?.mkdirs()

        // Short-circuit: a file that already verifies is done — no redownload.
        if (verifySha256(dest, asset.sha256)) return dest

        // Preflight free space before the transfer.
        if (asset.sizeBytes > 0) {
            val dir = dest.parentFile
            if (dir != null) {
                val statFs = StatFs(dir.absolutePath)
                val avail = statFs.availableBytes
                if (!hasFreeSpace(avail, asset.sizeBytes)) {
                    error("local-llm insufficient storage for ${asset.id}: need ${asset.sizeBytes}, have $avail")
                }
            }
        }

        val tmp = partFileFor(dest, asset.id)
        // The resume point is the byte length of the existing partial. For example, a 300 MiB
        // partial sends "Range: bytes=314572800-".
        var offset = if (tmp.isFile) tmp.length() else 0L
        // Single restart on entity change; never an unbounded loop.
        var allowRestart = true

        fun finish(): File {
            // renameTo is not guaranteed to replace an existing file on every filesystem, so dest
            // is removed first and a failed delete aborts.
            if (dest.exists() && !dest.delete()) error("local-llm replace failed")
            if (!tmp.renameTo(dest)) error("local-llm rename failed")
            return dest
        }

        while (true) {
            // Starting from zero: drop any leftover partial.
            if (offset <= 0L) runCatching { tmp.delete() }

            // Each attempt opens a fresh connection, and the finally block below disconnects it on
            // every exit path, including continue.
            val conn = (URL(asset.url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 60_000
                instanceFollowRedirects = true
                if (offset > 0) setRequestProperty("Range", "bytes=$offset-")
            }
            try {
                val code = conn.responseCode
                when (resumeAction(offset, code)) {
                    ResumeAction.FAIL -> error("local-llm download http $code")
                    ResumeAction.VERIFY -> {
                        // The server has nothing past our offset: verify the
                        // partial instead of streaming an empty body.
                        if (verifySha256(tmp, asset.sha256)) {
                            // A verified partial is complete, so progress is reported as full
                            // before the rename.
                            onProgress(asset.sizeBytes, asset.sizeBytes)
                            return finish()
                        }
                        // Once the single restart is spent, a partial that still fails
                        // verification is deleted and the call throws. Otherwise this falls
                        // through to one restart from zero.
                        if (!allowRestart) runCatching { tmp.delete() }
                            .let { error("local-llm sha256 mismatch for ${asset.id}") }
                        allowRestart = false
                        offset = 0L
                        continue // loop top discards the corrupt partial
                    }
                    ResumeAction.RESTART -> {
                        // Range ignored/unsatisfiable: restart once from zero.
                        if (!allowRestart) offset = 0 else {
                            allowRestart = false
                            offset = 0
                            continue
                        }
                    }
                    ResumeAction.APPEND -> Unit
                }

                // The total is the server's Content-Length plus the resumed offset when positive
                // (a 206 carries only the rest), else the manifest size when positive, else null.
                val total = conn.contentLengthLong.takeIf { it > 0 }?.let { it + offset } ?: asset.sizeBytes.takeIf { it > 0 }
                var done = offset
                onProgress(done, total)

                conn.inputStream.buffered().use { input ->
                    FileOutputStream(tmp, /* append = */ offset > 0).buffered().use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n <= 0) break
                            out.write(buf, 0, n)
                            done += n
                            onProgress(done, total)
                        }
                    }
                }

                // Integrity check before the rename.
                if (!verifySha256(tmp, asset.sha256)) {
                    tmp.delete()
                    error("local-llm sha256 mismatch for ${asset.id}")
                }
                return finish()
            } finally {
                conn.disconnect()
            }
        }
    }

    /** Delete an installed model + any partial for it. Also reaps `.part.*`
     *  partials of other assets so a full wipe frees their space too. */
    fun deleteModel(dest: File, assets: List<ModelAsset> = emptyList()) {
        // Each step is wrapped separately, so one failing delete does not stop the rest of the
        // cleanup.
        runCatching { dest.delete() }
        // Drop any cached engine for the deleted model.
        runCatching { dropCachedLlm(dest) }
        for (a in assets) runCatching { partFileFor(dest, a.id).delete() }
        runCatching {
            // The prefix sweep also removes partials whose asset is absent from [assets].
            dest.parentFile?.listFiles { f -> f.name.startsWith("${dest.name}.part.") }
                ?.forEach { it.delete() }
        }
    }

    /**
     * Generate text using the installed cleanup [taskFile]; blocks on inference.
     * Throws if the model is absent or the MediaPipe artifact is not wired.
     */
    fun generate(
        taskFile: File,
        prompt: String,
        maxTokens: Int = 2048,
        context: Context? = null,
        assetId: String? = null,
    ): String {
        // Generation checks only that the file exists, not its checksum.
        require(taskFile.isFile) { "local llm model not ready at ${taskFile.absolutePath}" }
        // Best-effort: point the engine's weight-cache path at a file next to
        // the model before the load.
        if (context != null) runCatching {
            val linked = ensureWeightCacheLink(
                context.cacheDir,
                taskFile.parentFile ?: taskFile,
                taskFile.name,
            )
            Log.i("MwLlm", "weight-cache link ok=$linked file=${taskFile.name}")
        }
        return MediaPipeRunner.generate(
            taskFile.absolutePath, prompt, maxTokens, context, assetId,
        )
    }

    /**
     * Hard-release all local-engine memory: close the resident MediaPipe
     * engine and release the LiteRT-LM bridge's engines. Reflective &
     * best-effort so it no-ops when the classes are absent.
     */
    @JvmStatic
    fun releaseLocalEngines() {
        runCatching { MediaPipeRunner.releaseAll() }
        runCatching {
            Class.forName("com.galverex.mobile.LiteRtLmBridge")
                .getMethod("releaseAll")
                .invoke(null)
        }
    }

    /** Drop any cached engine for [taskFile] so the next generate doesn't
     *  serve a stale engine. Reflective & best-effort: no-ops when the
     *  LiteRT-LM bridge is absent. */
    @JvmStatic
    fun dropCachedLlm(taskFile: File) {
        runCatching { MediaPipeRunner.dropCached(taskFile.absolutePath) }
        runCatching {
            Class.forName("com.galverex.mobile.LiteRtLmBridge")
                .getMethod("dropCached", String::class.java)
                .invoke(null, taskFile.absolutePath)
        }
    }

    /**
     * LiteRT-LM (`.litertlm`) generation path, called reflectively through
     * the `LiteRtLmBridge` class. [cacheDir] hosts the engine cache and
     * defaults to the model's directory. Blocks on inference.
     */
    fun generateLitertlm(
        taskFile: File,
        system: String,
        transcript: String,
        maxTokens: Int? = null,
        cacheDir: File? = null,
        keepSecs: Long = 0L,
        thinkBudget: Int? = null,
    ): String {
        require(taskFile.isFile) { "local llm model not ready at ${taskFile.absolutePath}" }
        val cls = Class.forName("com.galverex.mobile.LiteRtLmBridge")
        // The model's own directory is used when no cacheDir is given. Only a model with no parent
        // path fails here.
        val cacheDirPath = (cacheDir ?: taskFile.parentFile)?.absolutePath
            ?: error("local llm needs a cache dir")
        // These parameter types must match the bridge's generate signature exactly, or getMethod
        // throws NoSuchMethodException. Nullable Int maps to Integer, while keepSecs is a
        // primitive long.
        return cls.getMethod(
            "generate",
            String::class.java, String::class.java, String::class.java,
            Int::class.javaObjectType, String::class.java,
            java.lang.Long.TYPE, Int::class.javaObjectType,
        ).invoke(null, taskFile.absolutePath, system, transcript, maxTokens, cacheDirPath, keepSecs, thinkBudget) as String
    }

    /**
     * Reflective bridge to the MediaPipe LLM Inference artifact.
     */
    object MediaPipeRunner {
        // Resident keep-warm: when the asset's keep window is non-zero, the
        // built engine stays cached here across jobs; otherwise it is closed
        // right after the run. All engine lifetime state is guarded by [lock]:
        // generate, the expiry decision, model switch, idle-expired close, and
        // releaseAll/dropCached are serialized. An engine dropped while a run
        // still uses it is closed when its last run ends.
        private val lock = Any()
        @Volatile private var engine: Any? = null
        @Volatile private var engineKey: String? = null
        @Volatile private var lastUsedMs: Long = 0L
        /** Runs in progress on each engine, guarded by [lock]. */
        private val running = IdentityHashMap<Any, Int>()

        fun generate(
            modelPath: String,
            prompt: String,
            maxTokens: Int,
            context: Context?,
            assetId: String? = null,
        ): String {
            // Loading the engine requires a Context, so a null context fails before any engine
            // state changes.
            val ctx = context ?: error("local llm needs an Android context")
            // Read the asset's keep-warm window from the app's state prefs.
            val prefs = runCatching {
                ctx.getSharedPreferences("mw_state", android.content.Context.MODE_PRIVATE)
            }.getOrNull()
            // With no assetId, no prefs, or no stored value, keepSecs is 0, which closes the
            // engine right after the run.
            val keepSecs = assetId?.let { id ->
                prefs?.let { LocalKeepWarm.readKeepSecs(it, LocalKeepWarm.KIND_LLM, id, LocalKeepWarm.IMMEDIATE) }
            } ?: LocalKeepWarm.IMMEDIATE
            val now = LocalKeepWarm.nowMs()
            val inference: Any
            synchronized(lock) {
                // Model switch closes any resident engine first.
                if (engine != null && engineKey != modelPath) {
                    Log.i("MwLlm", "keep: model switch, closing resident engine")
                    closeEngineLocked()
                }
                // The expiry decision and any close it triggers are taken
                // under the same lock as reuse.
                if (engine != null && LocalKeepWarm.isExpired(lastUsedMs, keepSecs, now)) {
                    Log.i("MwLlm", "keep: idle-expired idle=${(now - lastUsedMs) / 1000}s keep=${keepSecs}s, closing resident engine")
                    closeEngineLocked()
                }
                // The engine is built while holding [lock], so a concurrent caller waits for it
                // instead of loading the model a second time.
                inference = engine?.takeIf { engineKey == modelPath }
                    ?.also { Log.i("MwLlm", "keep: reusing resident engine") }
                    ?: run {
                        val built = createEngine(ctx, modelPath, maxTokens)
                        engine = built
                        engineKey = modelPath
                        Log.i("MwLlm", "keep: engine loaded for $modelPath")
                        built
                    }
                running[inference] = (running[inference] ?: 0) + 1
            }
            // runSession runs outside [lock]. Only engine selection and the post-run close/refresh
            // are serialized.
            try {
                return runSession(inference, prompt)
            } finally {
                synchronized(lock) {
                    val left = running.getValue(inference) - 1
                    if (left > 0) running[inference] = left else running.remove(inference)
                    // The last run on an engine dropped meanwhile closes it.
                    if (left == 0 && engine !== inference) runCatching { inference.javaClass.getMethod("close").invoke(inference) }
                    if (keepSecs == LocalKeepWarm.IMMEDIATE) {
                        // Immediate policy: close the engine right after the run.
                        Log.i("MwLlm", "keep: immediate policy, closing engine")
                        closeEngineLocked()
                    } else if (engineKey == modelPath) {
                        // Keep window: restart the idle clock while this model
                        // is still resident.
                        lastUsedMs = LocalKeepWarm.nowMs()
                    }
                }
            }
        }

        /** Close any resident engine regardless of the keep-warm policy. */
        fun releaseAll() {
            synchronized(lock) { closeEngineLocked() }
        }

        /** Close the resident engine if it was built for [modelPath]. */
        fun dropCached(modelPath: String) {
            synchronized(lock) {
                if (engineKey == modelPath) {
                    Log.i("MwLlm", "keep: dropping cached engine for $modelPath")
                    closeEngineLocked()
                }
            }
        }

        /**
         * Callers must hold [lock]. A failing close is swallowed, and the state is reset anyway,
         * so the next generate always rebuilds. An engine that a run still uses is left open for
         * generate's finally block to close after the last one.
         */
        private fun closeEngineLocked() {
            runCatching {
                val cls = Class.forName("com.google.mediapipe.tasks.genai.llminference.LlmInference")
                engine?.takeIf { it !in running }?.let { cls.getMethod("close").invoke(it) }
            }
            engine = null
            engineKey = null
            lastUsedMs = 0L
        }

        private fun createEngine(ctx: Context, modelPath: String, maxTokens: Int): Any {
            val llmCls = Class.forName("com.google.mediapipe.tasks.genai.llminference.LlmInference")
            val optsCls = Class.forName(
                "com.google.mediapipe.tasks.genai.llminference.LlmInference\$LlmInferenceOptions"
            )
            // builder().setModelPath(...).setMaxTokens(...).build()
            val builder = optsCls.getMethod("builder").invoke(null)
            val builderCls = builder.javaClass
            builderCls.getMethod("setModelPath", String::class.java).invoke(builder, modelPath)
            // Only a missing setter is tolerated. Any exception thrown by an existing setter still
            // propagates.
            try {
                builderCls.getMethod("setMaxTokens", Int::class.javaPrimitiveType)
                    .invoke(builder, maxTokens)
            } catch (e: NoSuchMethodException) {
                // Older artifacts without setMaxTokens keep their default.
            }
            val opts = builderCls.getMethod("build").invoke(builder)
            return llmCls.getMethod("createFromOptions", Context::class.java, optsCls)
                .invoke(null, ctx, opts)
        }

        /**
         * [inference] is the LlmInference engine. A separate LlmInferenceSession is created per
         * request from it and closed in the finally block.
         */
        private fun runSession(inference: Any?, prompt: String): String {
            val llmCls = Class.forName("com.google.mediapipe.tasks.genai.llminference.LlmInference")
            // Observability: log the prompt size in tokens and characters.
            runCatching {
                // A failed token count is only logged and never blocks generation.
                val n = llmCls.getMethod("sizeInTokens", String::class.java).invoke(inference, prompt) as? Int
                Log.i("MwLlm", "prompt tokens=$n len=${prompt.length}")
            }.onFailure { Log.w("MwLlm", "sizeInTokens failed") }
            // Sampling: top_k 64, temperature 1.0, top_p 0.95.
            val sessOptsCls = Class.forName(
                "com.google.mediapipe.tasks.genai.llminference.LlmInferenceSession\$LlmInferenceSessionOptions"
            )
            val builder = sessOptsCls.getMethod("builder").invoke(null)
            val builderCls = builder.javaClass
            builderCls.getMethod("setTopK", Int::class.javaPrimitiveType).invoke(builder, 64)
            builderCls.getMethod("setTemperature", Float::class.javaPrimitiveType).invoke(builder, 1.0f)
            builderCls.getMethod("setTopP", Float::class.javaPrimitiveType).invoke(builder, 0.95f)
            val sessionOpts = builderCls.getMethod("build").invoke(builder)
            val sessionCls = Class.forName("com.google.mediapipe.tasks.genai.llminference.LlmInferenceSession")
            val convo = sessionCls.getMethod("createFromOptions", llmCls, sessOptsCls)
                .invoke(null, inference, sessionOpts)
            try {
                sessionCls.getMethod("addQueryChunk", String::class.java).invoke(convo, prompt)
                val future = sessionCls.getMethod("generateResponseAsync").invoke(convo)
                    as Future<*>
                // This wait is capped at 8 minutes. On timeout or interrupt the pending generation
                // is cancelled and the exception rethrown to the caller.
                try { return future.get(8, TimeUnit.MINUTES) as String }
                catch (e: Exception) { runCatching { future.cancel(true) }; throw e }
            } finally {
                // Close the per-request session; the engine may stay resident.
                runCatching { sessionCls.getMethod("close").invoke(convo) }
            }
        }
    }
}
