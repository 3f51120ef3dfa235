package com.galverex.mobile

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The catalog of on-device STT models and their file store under filesDir. Each file is
 * staged as its [ModelDownloadSchedule.sttPartNames] name and renamed only once complete and
 * verified.
 */
object LocalSttModels {

    enum class Engine { MOONSHINE, WHISPER, TRANSDUCER }

    /** MANUAL pins decoding to [Entry.languages]; AUTO follows the spoken language. */
    enum class LangMode { MANUAL, AUTO }

    /** One model file; a size of 0 means the size is not known in advance. */
    data class ModelFile(val name: String, val url: String, val sha256: String, val sizeBytes: Long = 0L)

    data class Entry(
        val id: String,
        val name: String,
        val engine: Engine,
        val langMode: LangMode,
        val languages: List<String>,
        val files: List<ModelFile>,
    )

    const val DEFAULT_ID = "moonshine-tiny-en"

    /** No digest is pinned for these files yet. */
    private val NO_SHA = "0".repeat(64)

    private fun hf(repo: String, vararg names: String): List<ModelFile> =
        names.map { ModelFile(it, "https://huggingface.co/$repo/resolve/main/$it", NO_SHA) }

    val MODELS: List<Entry> = listOf(
        Entry(
            DEFAULT_ID, "Moonshine Tiny (English)", Engine.MOONSHINE, LangMode.MANUAL, listOf("en"),
            hf("csukuangfj/${LocalStt.PACK_ID}", LocalStt.ENCODER, LocalStt.MERGED_DECODER, LocalStt.TOKENS),
        ),
        Entry(
            "whisper-tiny", "Whisper Tiny (multilingual)", Engine.WHISPER, LangMode.AUTO,
            listOf("en", "es", "de", "fr", "it", "pt"),
            hf("csukuangfj/sherpa-onnx-whisper-tiny", "tiny-encoder.int8.onnx", "tiny-decoder.int8.onnx", "tiny-tokens.txt"),
        ),
        Entry(
            "whisper-tiny-en", "Whisper Tiny (English)", Engine.WHISPER, LangMode.MANUAL, listOf("en"),
            hf("csukuangfj/sherpa-onnx-whisper-tiny.en", "tiny.en-encoder.int8.onnx", "tiny.en-decoder.int8.onnx", "tiny.en-tokens.txt"),
        ),
        Entry(
            "zipformer-en-streaming", "Zipformer streaming (English)", Engine.TRANSDUCER, LangMode.MANUAL, listOf("en"),
            hf(
                "csukuangfj/sherpa-onnx-streaming-zipformer-en-2023-06-26",
                "encoder-epoch-99-avg-1-chunk-16-left-128.int8.onnx",
                "decoder-epoch-99-avg-1-chunk-16-left-128.onnx",
                "joiner-epoch-99-avg-1-chunk-16-left-128.int8.onnx",
                "tokens.txt",
            ),
        ),
    )

    /** An unknown or null id gives the default model. */
    fun findById(id: String?): Entry = MODELS.firstOrNull { it.id == id } ?: MODELS.first { it.id == DEFAULT_ID }

    /** The default pack keeps its historical folder; the others sit beside it by id. */
    fun dirFor(filesDir: File, entry: Entry): File =
        if (entry.id == DEFAULT_ID) File(filesDir, LocalStt.PACK_REL_DIR) else File(filesDir, "models/sherpa-${entry.id}")

    private fun complete(f: File, spec: ModelFile): Boolean =
        f.isFile && f.length() > 0L && (spec.sizeBytes <= 0L || f.length() == spec.sizeBytes)

    fun isInstalled(filesDir: File, entry: Entry): Boolean = stateFor(filesDir, entry) == LocalModelDownload.RowState.PRESENT

    /** PRESENT when every file is there at its size, MISMATCH when one has the wrong size,
     *  INCOMPLETE when only some files or partials are there, else MISSING. */
    fun stateFor(filesDir: File, entry: Entry): LocalModelDownload.RowState {
        val dir = dirFor(filesDir, entry)
        val files = entry.files.map { File(dir, it.name) }
        val parts = ModelDownloadSchedule.sttPartNames(entry.files.map { it.name }).map { File(dir, it) }
        return LocalModelDownload.resolve(
            packPresent = entry.files.indices.all { complete(files[it], entry.files[it]) },
            packMismatch = entry.files.indices.any { files[it].isFile && !complete(files[it], entry.files[it]) },
            downloading = false,
            error = null,
            incomplete = files.any { it.isFile } || parts.any { it.isFile },
        )
    }

    /** Fetches each missing file; [onProgress] gets the bytes so far and the declared total
     *  (-1 when a size is not known). */
    @Throws(IOException::class)
    fun download(filesDir: File, entry: Entry, onProgress: (bytes: Long, total: Long) -> Unit) {
        val dir = dirFor(filesDir, entry).apply { mkdirs() }
        val total = if (entry.files.all { it.sizeBytes > 0L }) entry.files.sumOf { it.sizeBytes } else -1L
        val partNames = ModelDownloadSchedule.sttPartNames(entry.files.map { it.name })
        var done = 0L
        entry.files.forEachIndexed { i, spec ->
            val dest = File(dir, spec.name)
            if (complete(dest, spec)) { done += dest.length(); onProgress(done, total); return@forEachIndexed }
            val part = File(dir, partNames[i])
            val conn = URL(spec.url).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 10_000
                conn.readTimeout = 60_000
                if (conn.responseCode !in 200..299) throw IOException("http ${conn.responseCode} for ${spec.name}")
                conn.inputStream.use { input ->
                    part.outputStream().use { out ->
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
            } finally {
                conn.disconnect()
            }
            if (!complete(part, spec) ||
                (!MainActivity.isPlaceholderSha(spec.sha256) && !LocalLlmManager.verifySha256(part, spec.sha256))
            ) {
                part.delete()
                throw IOException("verification failed for ${spec.name}")
            }
            if (dest.exists()) dest.delete()
            if (!part.renameTo(dest)) throw IOException("rename failed for ${spec.name}")
        }
    }

    fun delete(filesDir: File, entry: Entry) {
        dirFor(filesDir, entry).deleteRecursively()
    }

    /** The Whisper decode language: a MANUAL entry keeps to its own languages; AUTO passes the
     *  asked language, with "auto" or blank as "" (detect). Other engines take no language. */
    fun whisperLanguageFor(language: String, entry: Entry): String = when {
        entry.engine != Engine.WHISPER -> ""
        entry.langMode == LangMode.MANUAL -> if (language in entry.languages) language else entry.languages.first()
        language.isBlank() || language == "auto" -> ""
        else -> language
    }
}
