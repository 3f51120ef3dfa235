package com.galverex.mobile

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** The two provider chains, kept in settings under `<key>.entries`. */
internal enum class ProviderKind(val key: String, val kinds: List<String>, val target: String) {
    STT("stt", listOf("Local", "SelfHosted", "OpenAI", "Groq", "Gemini"), ModelDownloadSchedule.TARGET_STT),
    LLM("llm", listOf("Local", "Ollama", "OpenAI", "Groq", "Gemini"), ModelDownloadSchedule.TARGET_LLM),
}

/** Endpoint bases of the cloud kinds, for an entry that leaves its URL empty (the core uses the same). */
private val DEFAULT_BASES = mapOf(
    "OpenAI" to "https://api.openai.com/v1",
    "Groq" to "https://api.groq.com/openai/v1",
    "Gemini" to "https://generativelanguage.googleapis.com/v1beta/openai",
)

internal fun providerId(e: JSONObject): String =
    e.optString("id").ifEmpty { "${e.optString("kind")}:${e.optString("model")}:${e.optString("url")}" }

/** Why an entry's test cannot run (a string resource), or null when it can. */
internal fun providerBlockedReason(activity: MainActivity, kind: ProviderKind, e: JSONObject): Int? {
    val k = e.optString("kind")
    val url = e.optString("url")
    val model = e.optString("model")
    if (k == "Local") {
        val installed = if (kind == ProviderKind.STT) {
            LocalSttModels.isInstalled(activity.filesDir, LocalStt.selectedEntry(activity.statePrefs()))
        } else installedLlm(activity) != null
        val runner = if (kind == ProviderKind.STT) MainActivity.sttRunnerSupported() else MainActivity.llmRunnerSupported()
        if (ProviderTest.localTestAllowed(runner, installed)) return null
        return when (ProviderTest.localTestBlocked(runner, installed)) {
            ProviderTest.LocalBlocked.NEED_RUNNER -> R.string.local_arm64_note
            else -> R.string.provider_test_need_pack
        }
    }
    val error = if (kind == ProviderKind.STT) ProviderTest.validateStt(k, url, model).name else ProviderTest.validateLlm(k, url, model).name
    return when (error) {
        "NEED_URL" -> R.string.provider_test_need_url
        "NEED_MODEL" -> R.string.provider_test_need_model
        "BAD_URL" -> R.string.provider_test_bad_url
        "BAD_BASE" -> R.string.provider_test_bad_base
        else -> null
    }
}

/** One entry's test, run off the main thread. */
internal fun runProviderTest(activity: MainActivity, kind: ProviderKind, e: JSONObject, system: String): ProviderTest.Result {
    val k = e.optString("kind")
    if (k == "Local" && kind == ProviderKind.STT) {
        val entry = LocalStt.selectedEntry(activity.statePrefs())
        val asset = SampleSpeech.assetFor(entry)
        val t0 = System.nanoTime()
        val out = runCatching {
            val pcm = SampleSpeech.loadAsset(activity, asset) ?: error("no sample speech")
            LocalStt.transcribe(activity, pcm, 16_000, if (asset == SampleSpeech.EN_ASSET) "en" else "es")?.text
                ?: error("local decode failed")
        }
        return ProviderTest.mapLocalSttResult(out.getOrNull(), (System.nanoTime() - t0) / 1_000_000, error = out.exceptionOrNull()?.message)
    }
    if (k == "Local") {
        val (asset, file) = installedLlm(activity) ?: return ProviderTest.mapResult(null, 0, ProviderTest.LOCAL_TIMEOUT_MS, "no local model")
        return ProviderTest.fromSelfTest(localLlmSelfTest(activity, asset, file, system))
    }
    // The entry's URL is an endpoint base, read as the core reads it; the probe lists its models.
    val base = e.optString("url").trim().ifEmpty { DEFAULT_BASES[k].orEmpty() }
    return ProviderTest.runProbe {
        val conn = URL(base.replaceFirst(Regex("^ws"), "http").trimEnd('/') + "/models").openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = ProviderTest.SERVER_TIMEOUT_MS.toInt()
            conn.readTimeout = ProviderTest.SERVER_TIMEOUT_MS.toInt()
            ProviderTest.bearerToken(e.optString("key"))?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            val code = conn.responseCode
            if (kind == ProviderKind.STT) ProviderTest.requireHttp2xx(code)
            ProviderTest.probeHttpExcerpt(code, e.optString("model"))
        } finally {
            conn.disconnect()
        }
    }
}

/** A provider chain (STT, or LLM with the cleanup prompt), reordered by drag, each entry with
 *  its test; then the matching local models card. */
@Composable
internal fun ProvidersTab(activity: MainActivity, kind: ProviderKind) {
    val entries = remember(kind) { mutableStateOf(listOf<JSONObject>()) }
    val loaded = remember(kind) { mutableStateOf(false) }
    val language = remember(kind) { mutableStateOf("") }
    val defaultText = remember { mutableStateOf("") }
    val promptFailed = remember { mutableStateOf(false) }
    val loader = remember { CleanupPromptLoader(activity, defaultText, promptFailed) }
    val editing = remember(kind) { mutableStateOf<Int?>(null) }
    val busy = remember(kind) { mutableStateMapOf<String, Boolean>() }
    val results = remember(kind) { mutableStateMapOf<String, ProviderTest.Result>() }
    val listState = rememberLazyListState()
    val dragging = remember { mutableStateOf<String?>(null) }
    val dragIdx = remember { mutableIntStateOf(-1) }
    val accumulated = remember { mutableFloatStateOf(0f) }

    fun save(list: List<JSONObject>) {
        entries.value = list
        activity.background({
            activity.editSettings { s -> s.put(kind.key, (s.optJSONObject(kind.key) ?: JSONObject()).put("entries", JSONArray(list))) }
        }) {}
    }
    LaunchedEffect(kind) {
        activity.background({ CoreBridge.getSettings().getOrNull()?.optJSONObject(kind.key) ?: JSONObject() }) { chain ->
            val a = chain.optJSONArray("entries") ?: JSONArray()
            entries.value = (0 until a.length()).map { a.getJSONObject(it) }
            language.value = chain.optString("language").takeIf { it != "auto" }.orEmpty()
            loaded.value = true
        }
        loader.load()
    }
    // Once the entries are in, a download notification's target scrolls to the local card once.
    LaunchedEffect(activity.target.value, loaded.value) {
        if (loaded.value && activity.target.value == kind.target) {
            listState.scrollToItem(entries.value.size + 1)
            activity.target.value = null
        }
    }

    Column(Modifier.padding(horizontal = 16.dp)) {
        if (kind == ProviderKind.LLM) {
            SectionTitle(stringResource(R.string.cleanup_title))
            if (promptFailed.value) {
                TextButton(onClick = { loader.load() }) { Text(stringResource(R.string.action_retry)) }
            } else {
                Text(stringResource(R.string.cleanup_default_state), style = MaterialTheme.typography.labelMedium)
                Text(defaultText.value, style = MaterialTheme.typography.bodySmall, maxLines = 4)
            }
        }
        if (kind == ProviderKind.STT) Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(language.value, { language.value = it }, Modifier.weight(1f), singleLine = true,
                label = { Text(stringResource(R.string.stt_language)) }, supportingText = { Text(stringResource(R.string.stt_langs_auto)) })
            TextButton(onClick = {
                val lang = language.value.trim().ifEmpty { "auto" }
                activity.background({ activity.editSettings { s -> s.put("stt", (s.optJSONObject("stt") ?: JSONObject()).put("language", lang)) } }) {}
            }) { Text(stringResource(R.string.action_save)) }
        }
        SectionTitle(stringResource(if (kind == ProviderKind.STT) R.string.stt_chain else R.string.cleanup_models))
        val list = entries.value
        LazyColumn(state = listState, modifier = Modifier.weight(1f)) {
            items(
                list.size,
                key = ItemsKeyLookup({ providerId(it as JSONObject) }, list),
                contentType = ItemsContentTypeLookup(ItemsDefaultContentType, list),
            ) { i ->
                val e = list[i]
                val id = providerId(e)
                val reason = providerBlockedReason(activity, kind, e)
                val running = busy[id] == true
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    DragHandleIcon(id, list, ::providerId, listState, { from, to ->
                        save(entries.value.toMutableList().apply { add(to, removeAt(from)) })
                    }, dragging, dragIdx, accumulated)
                    Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                        Text(e.optString("kind"))
                        Text(listOf(e.optString("model"), e.optString("url")).filter { it.isNotBlank() }.joinToString(" · "),
                            style = MaterialTheme.typography.bodySmall)
                        if (ProviderTest.showDisabledReason(reason == null, running, reason?.let { stringResource(it) })) {
                            Text(stringResource(reason!!), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                        }
                        results[id]?.let { r ->
                            Text(
                                if (r.passed) stringResource(R.string.provider_test_pass, r.latencyMs, r.excerpt)
                                else stringResource(R.string.provider_test_fail, r.excerpt),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    // On or off in place (an entry without "enabled" counts as on).
                    val onLabel = stringResource(if (kind == ProviderKind.STT) R.string.stt_enabled else R.string.cleanup_enable)
                    Switch(e.optBoolean("enabled", true), { on ->
                        save(entries.value.toMutableList().apply { set(i, JSONObject(get(i).toString()).put("enabled", on)) })
                    }, Modifier.semantics { contentDescription = onLabel })
                    IconButton(onClick = { editing.value = i }) {
                        Icon(Icons.Filled.Edit, contentDescription = stringResource(R.string.action_edit))
                    }
                    ProviderTestButton(reason == null, running) {
                        busy[id] = true
                        results.remove(id)
                        val system = defaultText.value
                        activity.background({ runProviderTest(activity, kind, e, system) }) { r ->
                            results[id] = r
                            busy[id] = false
                        }
                    }
                }
            }
            item {
                TextButton(onClick = { editing.value = -1 }) {
                    Text(stringResource(if (kind == ProviderKind.STT) R.string.stt_add else R.string.cleanup_add))
                }
            }
            item { if (kind == ProviderKind.STT) LocalSttCard(activity) else LocalLlmCard(activity, defaultText.value) }
        }
    }

    editing.value?.let { index ->
        val old = entryAt(entries.value, index)
        ProviderDialog(kind, old, onDismiss = { editing.value = null }) { updated ->
            editing.value = null
            save(entries.value.toMutableList().apply { if (index >= 0) set(index, updated) else add(updated) })
        }
    }
}

/** The entry at [index], or a new Local one for an add. */
private fun entryAt(entries: List<JSONObject>, index: Int): JSONObject =
    entries.getOrNull(index) ?: JSONObject().put("id", UUID.randomUUID().toString()).put("kind", "Local").put("enabled", true)

/** Adds or edits one entry: kind, model, URL and key; saved only when the validator passes. */
@Composable
private fun ProviderDialog(kind: ProviderKind, entry: JSONObject, onDismiss: () -> Unit, onSave: (JSONObject) -> Unit) {
    val k = remember { mutableStateOf(entry.optString("kind", "Local")) }
    val model = remember { mutableStateOf(entry.optString("model")) }
    val url = remember { mutableStateOf(entry.optString("url")) }
    val key = remember { mutableStateOf(entry.optString("key")) }
    val valid = if (kind == ProviderKind.STT) ProviderTest.validateStt(k.value, url.value, model.value) == ProviderTest.SttError.NONE
    else ProviderTest.validateLlm(k.value, url.value, model.value) == ProviderTest.LlmError.NONE
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(if (kind == ProviderKind.STT) R.string.stt_dialog_title else R.string.llm_kind)) },
        text = {
            Column {
                Row(Modifier.horizontalScroll(rememberScrollState())) { kind.kinds.forEach { name -> FilterChip(k.value == name, { k.value = name }, label = { Text(name) }, modifier = Modifier.padding(end = 4.dp)) } }
                if (k.value != "Local") {
                    OutlinedTextField(model.value, { model.value = it }, label = { Text(stringResource(R.string.stt_model)) }, singleLine = true)
                    OutlinedTextField(url.value, { url.value = it }, label = { Text(stringResource(R.string.llm_url)) }, singleLine = true)
                    OutlinedTextField(key.value, { key.value = it }, label = { Text(stringResource(R.string.stt_apikey)) }, singleLine = true)
                }
            }
        },
        confirmButton = {
            TextButton(enabled = valid, onClick = {
                onSave(JSONObject(entry.toString()).put("kind", k.value).put("model", model.value.trim())
                    .put("url", url.value.trim()).put("key", key.value.trim()))
            }) { Text(stringResource(R.string.action_save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
    )
}
