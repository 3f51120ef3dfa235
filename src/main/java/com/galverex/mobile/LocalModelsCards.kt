/*
 * Manages on-device models for speech-to-text and LLM cleanup. The LLM manifest is read once from
 * the app assets and cached. installedLlm, localLlmGenerate and localLlmSelfTest use it to find a
 * model file on disk and run it through the runtime the manifest names. The two cards draw one row
 * per model, taking the disk status and overlaying WorkManager download work via downloadWork and
 * withWork, and offer download, cancel, delete, keep-warm and test actions. Choices saved to
 * preferences do not trigger recomposition on their own, so each action bumps a tick counter that
 * the card reads in order to redraw.
 */
package com.galverex.mobile

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File

/** The LLM model manifest the app ships. */
internal const val LLM_MANIFEST_ASSET = "llm_models.json"

@Volatile private var manifest: List<LocalLlmManager.ModelAsset>? = null

/** The shipped manifest, parsed once per process. */
internal fun llmManifest(ctx: Context): List<LocalLlmManager.ModelAsset> = manifest
    ?: runCatching { LocalLlmManager.parseManifest(ctx.assets.open(LLM_MANIFEST_ASSET).use { it.readBytes().decodeToString() }) }
        .getOrDefault(emptyList()).also { manifest = it }

/** The first manifest model that is on disk: the one cleanup runs. */
internal fun installedLlm(ctx: Context): Pair<LocalLlmManager.ModelAsset, File>? =
    llmManifest(ctx).map { it to MainActivity.llmTaskFileFor(ctx.filesDir, it) }.firstOrNull { it.second.isFile }

/** Runs [system] through the model: MediaPipe for .task, LiteRT-LM for .litertlm. */
internal fun localLlmGenerate(ctx: Context, asset: LocalLlmManager.ModelAsset, file: File, system: String, transcript: String): String {
    // Keep-warm and think-budget settings are read from here; only the LiteRT-LM branch uses them.
    val prefs = ctx.getSharedPreferences("mw_state", Context.MODE_PRIVATE)
    // Any runtime other than RUNTIME_LITERTLM takes the second branch.
    return if (asset.runtime == LocalLlmManager.RUNTIME_LITERTLM) {
        // The system prompt and transcript go in separately, and an unset keep time defaults to
        // IMMEDIATE.
        LocalLlmManager.generateLitertlm(
            file, system, transcript, cacheDir = ctx.cacheDir,
            keepSecs = LocalKeepWarm.readKeepSecs(prefs, LocalKeepWarm.KIND_LLM, asset.id, LocalKeepWarm.IMMEDIATE),
            thinkBudget = LocalKeepWarm.readThinkBudget(prefs, asset.id),
        )
    } else {
        // This runtime takes one prompt built from the system prompt and transcript.
        LocalLlmManager.generate(file, LocalLlmManager.buildPrompt(system, transcript), context = ctx, assetId = asset.id)
    }
}

/**
 * Runs the manager's self-test. The callback ignores its second argument and always generates on
 * SELFTEST_TRANSCRIPT with the given system prompt, through localLlmGenerate and its saved
 * settings.
 */
internal fun localLlmSelfTest(ctx: Context, asset: LocalLlmManager.ModelAsset, file: File, system: String): LocalLlmManager.SelfTestResult =
    LocalLlmManager.runSelfTest(file, system) { f, _ -> localLlmGenerate(ctx, asset, f, system, LocalLlmManager.SELFTEST_TRANSCRIPT) }

/** Observes one model's unique download work while shown. */
@Composable
private fun downloadWork(activity: MainActivity, kind: String, id: String): WorkInfo? {
    // Keyed by kind and id, so another model starts at null rather than showing the previous
    // model's work.
    val info = remember(kind, id) { mutableStateOf<WorkInfo?>(null) }
    DisposableEffect(kind, id) {
        val live = WorkManager.getInstance(activity).getWorkInfosForUniqueWorkLiveData(ModelDownloadSchedule.workNameFor(kind, id))
        // The last WorkInfo in the list is used. An empty list gives null, and the row then falls
        // back to its disk state.
        val observer = Observer<List<WorkInfo>> { info.value = it.lastOrNull() }
        // Bound to the activity's lifecycle and removed in onDispose when the row leaves
        // composition or its key changes.
        live.observe(activity, observer)
        onDispose { live.removeObserver(observer) }
    }
    return info.value
}

/** The row state with a running or failed download laid over what is on disk. */
private fun withWork(onDisk: LocalModelDownload.RowState, work: WorkInfo?): LocalModelDownload.RowState =
    when (work?.let { ModelDownloadSchedule.actionForWorkState(it.state.name) }) {
        // While work runs, the row state comes from rowWhileRunning, which is told whether the
        // disk copy is present or mismatched.
        ModelDownloadSchedule.WorkRowAction.TRACK -> ModelDownloadSchedule.rowWhileRunning(
            onDisk == LocalModelDownload.RowState.PRESENT, onDisk == LocalModelDownload.RowState.MISMATCH)
        // Failed work gives the row the worker's error, or "failed" when the worker left none.
        ModelDownloadSchedule.WorkRowAction.FAILED -> LocalModelDownload.resolve(
            false, false, false, work.outputData.getString(ModelDownloadSchedule.OUTPUT_ERROR) ?: "failed")
        else -> onDisk
    }

/**
 * Text for each row state. The when lists every RowState with no else branch, so a new state must
 * be added here.
 */
@Composable
private fun stateLabel(state: LocalModelDownload.RowState, name: String, work: WorkInfo?): String = when (state) {
    LocalModelDownload.RowState.DOWNLOADING -> {
        // The received count defaults to 0. A total that is missing or not positive becomes null,
        // and the label then omits sizes.
        val got = work?.progress?.getLong(ModelDownloadSchedule.PROG_RECEIVED, 0L) ?: 0L
        val total = work?.progress?.getLong(ModelDownloadSchedule.PROG_TOTAL, -1L)?.takeIf { it > 0 }
        val (mb, totalMb) = LocalModelDownload.progressMb(got, total)
        if (totalMb != null) stringResource(R.string.local_downloading_mb, name, mb, totalMb)
        else stringResource(R.string.local_downloading, name)
    }
    LocalModelDownload.RowState.PRESENT -> stringResource(R.string.local_pack_present)
    LocalModelDownload.RowState.MISMATCH -> stringResource(R.string.local_pack_mismatch)
    LocalModelDownload.RowState.INCOMPLETE -> stringResource(R.string.local_need_full)
    LocalModelDownload.RowState.CHECKING -> stringResource(R.string.local_checking)
    // Names the worker's error, or the model when there is none.
    LocalModelDownload.RowState.FAILED ->
        stringResource(R.string.local_download_failed, work?.outputData?.getString(ModelDownloadSchedule.OUTPUT_ERROR) ?: name)
    LocalModelDownload.RowState.MISSING -> stringResource(R.string.local_pack_missing)
}

/** Keep-warm presets: how long a loaded model stays in memory. */
@Composable
private fun KeepChips(activity: MainActivity, kind: String, id: String, tick: () -> Unit) {
    // The defaults the engines read: LocalStt keeps an unset model loaded, the LLM unloads it.
    val default = if (kind == LocalKeepWarm.KIND_STT) LocalKeepWarm.INDEFINITE else LocalKeepWarm.IMMEDIATE
    // Read with the kind's default, so the matching chip shows as selected even for a model that
    // was never set.
    val current = LocalKeepWarm.readKeepSecs(activity.statePrefs(), kind, id, default)
    // Label per preset in seconds. getValue throws for a preset without a label, so presets() and
    // this map must hold the same values.
    val labels = mapOf(0L to R.string.keep_immediate, 60L to R.string.keep_1min, 600L to R.string.keep_10min,
        1800L to R.string.keep_30min, LocalKeepWarm.INDEFINITE to R.string.keep_indefinite)
    Text(stringResource(if (kind == LocalKeepWarm.KIND_STT) R.string.keep_label else R.string.llm_keepalive), style = MaterialTheme.typography.labelMedium)
    Row(Modifier.horizontalScroll(rememberScrollState())) {
        // A tap writes the preset and calls tick, because the preference itself is not observed
        // state.
        LocalKeepWarm.presets().forEach { secs ->
            FilterChip(current == secs, { LocalKeepWarm.writeKeepSecs(activity.statePrefs(), kind, id, secs); tick() },
                label = { Text(stringResource(labels.getValue(secs))) }, modifier = Modifier.padding(end = 4.dp))
        }
    }
}

/** One row per on-device STT model: state, download, cancel, delete, select, keep-warm and a
 *  self-test on the selected model. */
@Composable
internal fun LocalSttCard(activity: MainActivity) {
    // Bumped after each change. The bare read below subscribes this composable to it, so the card
    // redraws and rereads prefs and disk.
    val tick = remember { mutableIntStateOf(0) }
    val note = remember { mutableStateOf<String?>(null) }
    val pendingDelete = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<ProviderTest.Result?>(null) }
    tick.intValue
    val prefs = activity.statePrefs()
    // Selected model read at composition; the delete handler compares against this value.
    val selected = LocalStt.selectedEntry(prefs)
    Card(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Column(Modifier.padding(12.dp)) {
            SectionTitle(stringResource(R.string.stt_local_title))
            Text(stringResource(R.string.stt_local_body), style = MaterialTheme.typography.bodySmall)
            note.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            for (entry in LocalSttModels.MODELS) {
                val work = downloadWork(activity, ModelDownloadSchedule.KIND_STT, entry.id)
                // Disk state for the entry, replaced by the download's state while work runs or
                // after it failed.
                val state = withWork(LocalSttModels.stateFor(activity.filesDir, entry), work)
                val isSelected = entry.id == selected.id
                Column(Modifier.padding(vertical = 6.dp)) {
                    Text(entry.name, style = MaterialTheme.typography.titleSmall)
                    Text(stateLabel(state, entry.name, work), style = MaterialTheme.typography.bodySmall)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Selects the entry when the state allows it, or starts a download when
                        // selecting needs one; otherwise the tap does nothing.
                        TextButton(onClick = {
                            if (LocalModelDownload.toggleAllowed(state)) { LocalStt.setSelectedEntry(prefs, entry.id); tick.intValue++ }
                            else if (LocalModelDownload.selectNeedsDownload(state)) ModelDownloadManager.enqueueSttModel(activity, entry.id)
                        }) { Text(stringResource(if (isSelected) R.string.action_using else R.string.action_use)) }
                        // Downloading offers cancel and present offers delete. Every other state
                        // offers download, labelled resume when the files are incomplete.
                        when (state) {
                            LocalModelDownload.RowState.DOWNLOADING -> TextButton(onClick = {
                                ModelDownloadManager.cancel(activity, ModelDownloadSchedule.KIND_STT, entry.id); tick.intValue++
                            }) { Text(stringResource(R.string.action_cancel)) }
                            LocalModelDownload.RowState.PRESENT -> TextButton(onClick = { pendingDelete.value = entry.id }) {
                                Text(stringResource(R.string.action_delete))
                            }
                            else -> TextButton(onClick = { ModelDownloadManager.enqueueSttModel(activity, entry.id) }) {
                                Text(stringResource(if (state == LocalModelDownload.RowState.INCOMPLETE) R.string.local_resume else R.string.local_download))
                            }
                        }
                    }
                    if (state == LocalModelDownload.RowState.PRESENT) {
                        KeepChips(activity, LocalKeepWarm.KIND_STT, entry.id) { tick.intValue++ }
                        if (isSelected) Row(verticalAlignment = Alignment.CenterVertically) {
                            ProviderTestButton(MainActivity.sttRunnerSupported(), busy.value) {
                                busy.value = true
                                // Runs the shared provider test with a local STT config; busy is
                                // passed to the button until the result arrives.
                                activity.background({
                                    runProviderTest(activity, ProviderKind.STT, org.json.JSONObject().put("kind", "Local"), "")
                                }) { result.value = it; busy.value = false }
                            }
                            result.value?.let { r ->
                                Text(if (r.passed) stringResource(R.string.provider_test_pass, r.latencyMs, r.excerpt)
                                else stringResource(R.string.provider_test_fail, r.excerpt), Modifier.padding(start = 8.dp))
                            }
                        }
                    }
                }
            }
        }
    }
    if (pendingDelete.value.isNotEmpty()) {
        val entry = LocalSttModels.findById(pendingDelete.value)
        // Resolved here because stringResource only works during composition, not inside the
        // confirm callback.
        val deletedName = stringResource(R.string.local_deleted, entry.name)
        ConfirmDelete(entry.name, { pendingDelete.value = "" }) {
            LocalSttModels.delete(activity.filesDir, entry)
            // Installed ids after the delete. fallbackAfterDelete picks the next selection from
            // these, the deleted and selected ids, and DEFAULT_ID.
            val present = LocalSttModels.MODELS.filter { LocalSttModels.isInstalled(activity.filesDir, it) }.map { it.id }
            val next = LocalModelDownload.fallbackAfterDelete(entry.id, selected.id, present, LocalSttModels.DEFAULT_ID)
            // Writes the selection only if it changed.
            if (next != selected.id) LocalStt.setSelectedEntry(prefs, next)
            // Deleting the active model names its replacement; any other delete shows the plain
            // message.
            note.value = if (entry.id == selected.id) activity.getString(R.string.local_deleted_active, LocalSttModels.findById(next).name) else deletedName
            tick.intValue++
        }
    }
}

/** One row per manifest LLM: status, download (metered if chosen), cancel, delete,
 *  keep-alive, think budget (LiteRT-LM) and the self-test with the cleanup prompt. */
@Composable
internal fun LocalLlmCard(activity: MainActivity, systemPrompt: String) {
    val tick = remember { mutableIntStateOf(0) }
    // Not saved: the metered choice resets to off whenever the card enters composition, and it
    // only affects downloads started from this card.
    val metered = remember { mutableStateOf(false) }
    // Id of the model under self-test, or null; only that model's button gets the busy flag.
    val busy = remember { mutableStateOf<String?>(null) }
    // Last self-test result per asset id; a new run replaces that id's entry.
    val results = remember { mutableStateOf(mapOf<String, LocalLlmManager.SelfTestResult>()) }
    val pendingDelete = remember { mutableStateOf("") }
    tick.intValue
    // Comes from the per-process cache, so a redraw does not reread the asset.
    val assets = llmManifest(activity)
    val prefs = activity.statePrefs()
    Card(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Column(Modifier.padding(12.dp)) {
            SectionTitle(stringResource(R.string.llm_local_models_title))
            Text(stringResource(R.string.llm_local_models_sub), style = MaterialTheme.typography.bodySmall)
            SwitchRow(stringResource(R.string.llm_use_metered), metered.value) { metered.value = it }
            for (asset in assets) {
                val file = MainActivity.llmTaskFileFor(activity.filesDir, asset)
                val status = LocalLlmManager.statusFor(file)
                val work = downloadWork(activity, ModelDownloadSchedule.KIND_LLM, asset.id)
                // LLM rows know only ready or not ready from disk, so they start as PRESENT or
                // MISSING.
                val onDisk = if (status.ready) LocalModelDownload.RowState.PRESENT else LocalModelDownload.RowState.MISSING
                val state = withWork(onDisk, work)
                Column(Modifier.padding(vertical = 6.dp)) {
                    Text(asset.id, style = MaterialTheme.typography.titleSmall)
                    Text(stateLabel(state, asset.id, work), style = MaterialTheme.typography.bodySmall)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Order matters here. A running download shows only cancel, even if a
                        // ready file exists. A model with a placeholder checksum shows a notice
                        // instead of a download button.
                        when {
                            state == LocalModelDownload.RowState.DOWNLOADING -> TextButton(onClick = {
                                ModelDownloadManager.cancel(activity, ModelDownloadSchedule.KIND_LLM, asset.id); tick.intValue++
                            }) { Text(stringResource(R.string.action_cancel)) }
                            status.ready -> {
                                TextButton(onClick = { pendingDelete.value = asset.id }) { Text(stringResource(R.string.action_delete)) }
                                ProviderTestButton(MainActivity.llmRunnerSupported(), busy.value == asset.id) {
                                    busy.value = asset.id
                                    activity.background({ localLlmSelfTest(activity, asset, file, systemPrompt) }) {
                                        // Builds a new map so the state change triggers a redraw,
                                        // and busy clears when the test returns.
                                        results.value = results.value + (asset.id to it); busy.value = null
                                    }
                                }
                            }
                            MainActivity.isPlaceholderSha(asset.sha256) ->
                                Text(stringResource(R.string.llm_no_pin), style = MaterialTheme.typography.bodySmall)
                            else -> TextButton(onClick = { ModelDownloadManager.enqueueLlmAsset(activity, asset, metered.value) }) {
                                Text(stringResource(R.string.local_download))
                            }
                        }
                    }
                    results.value[asset.id]?.let { r ->
                        Text(if (r.passed) stringResource(R.string.llm_selftest_pass, r.latencyMs, r.excerpt)
                        else stringResource(R.string.llm_selftest_fail, r.excerpt), style = MaterialTheme.typography.bodySmall)
                    }
                    // Keep-alive chips show for every asset, downloaded or not.
                    KeepChips(activity, LocalKeepWarm.KIND_LLM, asset.id) { tick.intValue++ }
                    // Think-budget chips exist only for LiteRT-LM models, the only branch of
                    // localLlmGenerate that reads the budget; a budget of 0 is labelled off.
                    if (asset.runtime == LocalLlmManager.RUNTIME_LITERTLM) {
                        val think = LocalKeepWarm.readThinkBudget(prefs, asset.id)
                        Text(stringResource(R.string.think_label), style = MaterialTheme.typography.labelMedium)
                        Row(Modifier.horizontalScroll(rememberScrollState())) {
                            LocalKeepWarm.thinkBudgets().forEach { b ->
                                FilterChip(think == b, { LocalKeepWarm.writeThinkBudget(prefs, asset.id, b); tick.intValue++ },
                                    label = { Text(if (b == 0) stringResource(R.string.think_off) else stringResource(R.string.think_budget, b)) },
                                    modifier = Modifier.padding(end = 4.dp))
                            }
                        }
                    }
                }
            }
        }
    }
    if (pendingDelete.value.isNotEmpty()) {
        // first throws if no asset has the id; pendingDelete is only set from this list's ids.
        val asset = assets.first { it.id == pendingDelete.value }
        ConfirmDelete(asset.id, { pendingDelete.value = "" }) {
            // Removes the file, passing the whole manifest as well, then ticks so the row rereads
            // its status.
            LocalLlmManager.deleteModel(MainActivity.llmTaskFileFor(activity.filesDir, asset), assets)
            tick.intValue++
        }
    }
}
