/*
 * Stand-in for the native core's server part (libgalverex_core's own code, served nowhere):
 * the finished utterance's transcription through the first enabled server entry of
 * settings.stt.entries (in settings.stt.language unless "auto"), and its cleanup through a
 * remote entry that leads settings.llm.entries, both over the OpenAI-compatible HTTP API
 * (POST <base>/audio/transcriptions and <base>/chat/completions).
 * StubCore.nativeFinishUtterance calls it.
 */
package com.galverex.stubs.core

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal object ServerApi {
    private const val TIMEOUT_MS = 30_000

    /** Endpoint bases of the cloud kinds, for an entry that leaves its URL empty. */
    private val PUBLIC_BASES = mapOf(
        "OpenAI" to "https://api.openai.com/v1",
        "Groq" to "https://api.groq.com/openai/v1",
        "Gemini" to "https://generativelanguage.googleapis.com/v1beta/openai",
    )

    /** The enabled entries of `settings.<key>.entries`, in chain order. */
    fun enabledEntries(settings: JSONObject, key: String): List<JSONObject> {
        val a = settings.optJSONObject(key)?.optJSONArray("entries") ?: JSONArray()
        return (0 until a.length()).map { a.getJSONObject(it) }.filter { it.optBoolean("enabled", true) }
    }

    /** The entry's URL (ws(s) reached over http(s)), else its kind's public base. */
    private fun base(entry: JSONObject): String =
        entry.optString("url").trim().ifEmpty { PUBLIC_BASES[entry.optString("kind")].orEmpty() }
            .replaceFirst(Regex("^ws"), "http").trimEnd('/')

    private fun post(entry: JSONObject, path: String, contentType: String, body: ByteArray): JSONObject {
        val conn = URL(base(entry) + path).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", contentType)
            entry.optString("key").trim().takeIf { it.isNotEmpty() }?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            conn.outputStream.use { it.write(body) }
            val code = conn.responseCode
            if (code !in 200..299) error("${entry.optString("kind")} answered http $code")
            return JSONObject(conn.inputStream.use { it.readBytes().decodeToString() })
        } finally {
            conn.disconnect()
        }
    }

    /** 16-bit mono PCM at [rate] as a WAV file. */
    private fun wav(pcm: ShortArray, rate: Int): ByteArray {
        val b = ByteBuffer.allocate(44 + pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + pcm.size * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(pcm.size * 2)
        pcm.forEach { b.putShort(it) }
        return b.array()
    }

    /** The transcript of [pcm] from [entry]'s `audio/transcriptions`, in [language] unless "auto". */
    fun transcribe(entry: JSONObject, pcm: ShortArray, rate: Int, language: String): String {
        val boundary = "galverex-" + UUID.randomUUID()
        val body = ByteArrayOutputStream()
        fun part(name: String, header: String, data: ByteArray) {
            body.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"$header\r\n\r\n".toByteArray())
            body.write(data)
            body.write("\r\n".toByteArray())
        }
        part("file", "; filename=\"utterance.wav\"\r\nContent-Type: audio/wav", wav(pcm, rate))
        part("model", "", entry.optString("model").toByteArray())
        language.takeIf { it.isNotBlank() && it != "auto" }?.let { part("language", "", it.toByteArray()) }
        body.write("--$boundary--\r\n".toByteArray())
        return post(entry, "/audio/transcriptions", "multipart/form-data; boundary=$boundary", body.toByteArray()).getString("text")
    }

    /** [transcript] cleaned by [entry]'s `chat/completions` with the [system] prompt. */
    fun cleanUp(entry: JSONObject, system: String, transcript: String): String {
        val messages = JSONArray().put(JSONObject().put("role", "system").put("content", system))
            .put(JSONObject().put("role", "user").put("content", transcript))
        val request = JSONObject().put("model", entry.optString("model")).put("messages", messages)
        return post(entry, "/chat/completions", "application/json", request.toString().toByteArray())
            .getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content")
    }
}
