/*
 * Stand-in for the JVM side of libgalverex_core, the app's native core. stubs/core/galverex_core.c
 * hands each CoreBridge native call here. Settings, words, snippets, history and peers live in
 * a JSON file under the filesDir that nativeOpen names; stats are computed from the history.
 * A finished utterance is transcribed by the first enabled server entry (ServerApi) and kept in
 * the history. It has no network transport for sync: that keeps records only.
 */
package com.galverex.stubs.core

import android.os.Build
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object StubCore {
    private const val STORE = "galverex_core.json"
    private const val DAY_MS = 86_400_000L
    private val lock = Any()
    private var file: File? = null
    private var store = JSONObject()
    private var utterance: ShortArray? = null
    private var utteranceLen = 0
    private var utteranceRate = 16_000

    private fun ok(data: Any? = null): String = JSONObject().put("ok", true).put("data", data ?: JSONObject.NULL).toString()
    private fun err(msg: String): String = JSONObject().put("ok", false).put("error", msg).toString()

    private fun save() { file?.writeText(store.toString()) }

    private fun <T> locked(body: () -> T): T = synchronized(lock) { body() }

    private fun arr(name: String): JSONArray = store.optJSONArray(name) ?: JSONArray().also { store.put(name, it) }

    private fun defaultSettings(): JSONObject = JSONObject()
        .put("preferences", JSONObject().put("float_enabled", false))
        .put("sync", JSONObject().put("enabled", false).put("start_on_boot", true))
        .put("stt", JSONObject().put("language", "auto").put("entries", JSONArray().put(
            JSONObject().put("kind", "Local").put("model", "").put("url", "").put("key", "").put("enabled", true))))

    @JvmStatic fun nativeOpen(filesDir: String, key: String): String = locked {
        if (key.length != 64 || !key.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return@locked err("bad database key")
        val f = File(filesDir, STORE)
        store = if (f.isFile) JSONObject(f.readText()) else JSONObject()
        file = f
        if (!store.has("node_id")) {
            val digest = MessageDigest.getInstance("SHA-256").digest((filesDir + key).toByteArray())
            store.put("node_id", digest.take(8).joinToString("") { "%02x".format(it) })
        }
        save()
        ok(JSONObject().put("files_dir", filesDir).put("node_id", store.getString("node_id")))
    }

    @JvmStatic fun nativeGetSettings(): String = locked {
        if (!store.has("settings")) { store.put("settings", defaultSettings()); save() }
        store.getJSONObject("settings").toString()
    }

    @JvmStatic fun nativePutSettings(json: String): String = locked {
        try { store.put("settings", JSONObject(json)); save(); ok() } catch (e: Exception) { err("bad settings: ${e.message}") }
    }

    @JvmStatic fun nativeStartUtterance(rate: Int): String = locked {
        if (rate <= 0) return@locked err("bad sample rate $rate")
        utterance = ShortArray(rate); utteranceLen = 0; utteranceRate = rate; ok()
    }

    @JvmStatic fun nativePushPcm(pcm: ShortArray, n: Int): String = locked {
        val buf = utterance ?: return@locked err("no utterance")
        val count = n.coerceIn(0, pcm.size)
        val grown = if (utteranceLen + count > buf.size) buf.copyOf(maxOf(buf.size * 2, utteranceLen + count)) else buf
        System.arraycopy(pcm, 0, grown, utteranceLen, count)
        utterance = grown; utteranceLen += count
        ok(utteranceLen)
    }

    /** Transcribes through the first enabled server entry, cleans the text when a remote entry
     *  leads the LLM chain, and keeps the utterance in the history. The network runs unlocked. */
    @JvmStatic fun nativeFinishUtterance(): String {
        val (pcm, rate) = locked {
            val pcm = utterance?.copyOf(utteranceLen)
            utterance = null; utteranceLen = 0
            pcm to utteranceRate
        }
        pcm ?: return err("no utterance")
        val settings = JSONObject(nativeGetSettings())
        val stt = ServerApi.enabledEntries(settings, "stt").firstOrNull { it.optString("kind") != "Local" }
            ?: return err("no server STT configured")
        val raw = try { ServerApi.transcribe(stt, pcm, rate, settings.optJSONObject("stt")?.optString("language").orEmpty()) } catch (e: Exception) { return err("server STT failed: ${e.message}") }
        val llm = ServerApi.enabledEntries(settings, "llm").firstOrNull()?.takeIf { raw.isNotBlank() && it.optString("kind") != "Local" }
        val text = llm?.let { runCatching { ServerApi.cleanUp(it, JSONObject(nativeDefaultCleanupPrompt()).getString("data"), raw) }.getOrNull() } ?: raw
        val engine = stt.optString("kind")
        // A blank transcript (silence) is answered but not kept.
        if (text.isNotBlank()) locked {
            arr("history").put(JSONObject().put("uuid", UUID.randomUUID().toString()).put("ts", System.currentTimeMillis())
                .put("text", text).put("engine", engine).put("duration_ms", pcm.size * 1000L / rate))
            save()
        }
        return ok(JSONObject().put("text", text).put("engine", engine))
    }

    @JvmStatic fun nativeCancelUtterance(): String = locked { utterance = null; utteranceLen = 0; ok() }

    @JvmStatic fun nativeDefaultCleanupPrompt(): String = ok(
        "Clean up this dictated transcript: fix punctuation and capitalisation, drop filler words " +
            "and false starts, and keep the speaker's words and meaning. Reply with the cleaned text only.",
    )

    private fun history(): List<JSONObject> = arr("history").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun words(h: JSONObject): Int = h.optString("text").split(Regex("\\s+")).count { it.isNotBlank() }

    @JvmStatic fun nativePurgeHistory(days: Int): String = locked {
        val cutoff = System.currentTimeMillis() - days * DAY_MS
        val keep = history().filter { it.optLong("ts") >= cutoff }
        val removed = arr("history").length() - keep.size
        store.put("history", JSONArray(keep)); save()
        ok(JSONObject().put("removed", removed))
    }

    @JvmStatic fun nativeUsageStats(): String = locked {
        val h = history()
        val words = h.sumOf { words(it) }
        val secs = h.sumOf { it.optLong("duration_ms") } / 1000.0
        ok(JSONObject().put("dictations", h.size).put("words", words).put("seconds", secs)
            .put("wpm", if (secs > 0) Math.round(words / (secs / 60.0)) else 0))
    }

    @JvmStatic fun nativeDailyActivity(days: Int): String = locked {
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getDefault() }
        val now = System.currentTimeMillis()
        val out = JSONArray()
        for (i in days - 1 downTo 0) {
            val day = fmt.format(Date(now - i * DAY_MS))
            val onDay = history().filter { fmt.format(Date(it.optLong("ts"))) == day }
            out.put(JSONObject().put("day", day).put("dictations", onDay.size).put("words", onDay.sumOf { words(it) }))
        }
        ok(out)
    }

    @JvmStatic fun nativeGetHistory(limit: Int): String = locked {
        ok(JSONArray(history().sortedByDescending { it.optLong("ts") }.take(limit.coerceAtLeast(0))))
    }

    @JvmStatic fun nativeDeleteHistory(uuid: String): String = locked {
        val keep = history().filter { it.optString("uuid") != uuid }
        if (keep.size == arr("history").length()) return@locked err("no history item $uuid")
        store.put("history", JSONArray(keep)); save(); ok(uuid)
    }

    @JvmStatic fun nativeClearHistory(): String = locked {
        val n = arr("history").length(); store.put("history", JSONArray()); save(); ok(n)
    }

    // ── Sync: records only, no transport.
    private fun syncSettings(): JSONObject = JSONObject(nativeGetSettings()).optJSONObject("sync") ?: JSONObject()

    private fun displayName(): String = syncSettings().optString("name").ifBlank { "Android ${Build.MODEL}" }

    @JvmStatic fun nativeSyncStart(): String = locked {
        val port = syncSettings().optInt("port", 47_300)
        store.put("sync_state", JSONObject().put("running", true).put("port", port)); save()
        ok("listening on port $port")
    }

    @JvmStatic fun nativeSyncStop(): String = locked {
        store.put("sync_state", JSONObject().put("running", false).put("port", 0)); save(); ok()
    }

    @JvmStatic fun nativeSyncStatus(): String = locked {
        val st = store.optJSONObject("sync_state") ?: JSONObject().put("running", false).put("port", 0)
        JSONObject(st.toString()).put("node_id", store.optString("node_id")).put("name", displayName()).toString()
    }

    private fun peers(): List<JSONObject> = arr("peers").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun peer(nodeId: String): JSONObject? = peers().firstOrNull { it.optString("node_id") == nodeId }

    @JvmStatic fun nativeSyncPeers(): String = locked { arr("peers").toString() }

    @JvmStatic fun nativeSyncTrust(nodeId: String, accept: Boolean): String = locked {
        val p = peer(nodeId) ?: return@locked err("unknown peer $nodeId")
        if (accept) p.put("trusted", true).put("pending", false).put("outgoing", false)
        else store.put("peers", JSONArray(peers().filter { it !== p }))
        save(); ok(if (accept) "trusted $nodeId" else "removed $nodeId")
    }

    @JvmStatic fun nativeDisplayName(): String = locked { ok(displayName()) }

    @JvmStatic fun nativeSyncAdd(nodeId: String, address: String, name: String): String = locked {
        if (nodeId.isBlank() || address.isBlank()) return@locked err("node id and address are required")
        val p = peer(nodeId) ?: JSONObject().put("node_id", nodeId).put("trusted", false).put("pending", false)
            .put("discovered", false).also { arr("peers").put(it) }
        p.put("address", address).put("name", name.ifBlank { nodeId }).put("outgoing", !p.optBoolean("trusted"))
        save(); ok("saved $nodeId")
    }

    private fun syncPeer(p: JSONObject) { p.put("last_sync", System.currentTimeMillis()) }

    @JvmStatic fun nativeSyncNow(nodeId: String): String = locked {
        val p = peer(nodeId)?.takeIf { it.optBoolean("trusted") } ?: return@locked err("$nodeId is not a trusted peer")
        syncPeer(p); save(); ok("synced $nodeId")
    }

    @JvmStatic fun nativeSyncAllNow(): String = locked {
        val trusted = peers().filter { it.optBoolean("trusted") }
        trusted.forEach { syncPeer(it) }
        save(); ok(JSONArray(trusted.map { it.getString("node_id") }))
    }

    // ── Dictionary.
    private fun wordList(): MutableList<String> = arr("words").let { a -> (0 until a.length()).mapTo(mutableListOf()) { a.getString(it) } }

    @JvmStatic fun nativeGetWords(): String = locked { arr("words").toString() }

    @JvmStatic fun nativeAddWord(word: String): String = locked {
        val w = word.trim()
        val list = wordList()
        when {
            w.isEmpty() -> err("empty word")
            list.any { it.equals(w, ignoreCase = true) } -> err("duplicate word $w")
            else -> { list.add(w); store.put("words", JSONArray(list)); save(); ok(w) }
        }
    }

    @JvmStatic fun nativeDeleteWord(word: String): String = locked {
        val list = wordList()
        if (!list.remove(word)) return@locked err("no word $word")
        store.put("words", JSONArray(list)); save(); ok(word)
    }

    private fun snippets(): List<JSONObject> = arr("snippets").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @JvmStatic fun nativeGetSnippets(): String = locked { arr("snippets").toString() }

    @JvmStatic fun nativePutSnippet(trigger: String, replacement: String): String = locked {
        if (trigger.isBlank()) return@locked err("empty trigger")
        val rest = snippets().filter { it.optString("trigger") != trigger }
        store.put("snippets", JSONArray(rest + JSONObject().put("trigger", trigger).put("replacement", replacement)))
        save(); ok(trigger)
    }

    @JvmStatic fun nativeDeleteSnippet(trigger: String): String = locked {
        val rest = snippets().filter { it.optString("trigger") != trigger }
        if (rest.size == arr("snippets").length()) return@locked err("no snippet $trigger")
        store.put("snippets", JSONArray(rest)); save(); ok(trigger)
    }

    // ── Local LLM.
    @JvmStatic fun nativeLocalLlmStatus(): String = locked {
        val task = File(file?.parentFile, "models/cleanup.task")
        JSONObject().put("provider", "mediapipe").put("model_path", task.absolutePath).put("ready", task.isFile)
            .put("size_bytes", if (task.isFile) task.length() else JSONObject.NULL).toString()
    }

    @JvmStatic fun nativeLocalLlmPrompt(system: String, transcript: String): String =
        ok("$system\n\n<transcript>$transcript</transcript>")
}
