/*
 * Shows and edits LAN sync from one composable. It loads the "sync" settings, this device's
 * display name and the peer list in one background call. It then draws the switches, a boot-retry
 * notice and the peers grouped into sections, and sends each button press to CoreBridge or
 * SyncService. Every change follows the same path: the action runs through activity.background,
 * its Result sets or clears the error note, and reload() reads everything again. The screen
 * therefore shows what the core returns rather than patching its own copies.
 */
package com.galverex.mobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

/**
 * Section title for each peer bucket. The section loop reads this map with getValue, which throws
 * on a missing key, so any bucket a peer can land in needs an entry here.
 */
private val BUCKET_TITLES = mapOf(
    PeerBucket.TRUSTED to R.string.sync_trusted,
    PeerBucket.INCOMING to R.string.sync_requests,
    PeerBucket.WAITING to R.string.sync_waiting,
    PeerBucket.NEARBY to R.string.sync_nearby,
    PeerBucket.OTHER to R.string.sync_lan,
)

/** LAN sync: on/off and start on boot, this device, the peers by bucket, add and sync now. */
@Composable
internal fun DevicesTab(activity: MainActivity) {
    // The "sync" object from settings. It starts empty, so until the first reload the switches
    // show the optBoolean defaults: enabled off, start on boot on.
    val sync = remember { mutableStateOf(JSONObject()) }
    val name = remember { mutableStateOf("") }
    val peers = remember { mutableStateOf(listOf<JSONObject>()) }
    val adding = remember { mutableStateOf(false) }
    // String resource id of the last failed action, or null to show no error line.
    val note = remember { mutableStateOf<Int?>(null) }

    // Fetches settings, display name and peers together and sets all three in the callback.
    // Missing settings or a missing "sync" key give an empty object, and a peer list that fails to
    // parse gives an empty list, so a bad read empties the screen instead of throwing.
    fun reload() = activity.background({
        Triple(
            CoreBridge.getSettings().getOrNull()?.optJSONObject("sync") ?: JSONObject(),
            CoreBridge.displayName(),
            runCatching { JSONArray(CoreBridge.syncPeersRaw()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } } }.getOrDefault(emptyList()),
        )
    }) { (s, n, p) -> sync.value = s; name.value = n; peers.value = p }
    // Keyed on Unit, so the first load runs once when the tab enters composition; later loads come
    // only from the actions below.
    LaunchedEffect(Unit) { reload() }

    // Writes one boolean into the settings' "sync" object, creating the object if it is absent.
    // JSONObject.put returns the same object, so the chained put stores the updated object back
    // under "sync".
    fun setSync(key: String, on: Boolean) = activity.background({
        activity.editSettings { s -> s.put("sync", (s.optJSONObject("sync") ?: JSONObject()).put(key, on)) }
    }) { r ->
        if (r.isFailure) { note.value = R.string.save_failed; return@background }
        // Only the "enabled" key starts or stops the service, and only after the save succeeded;
        // start_on_boot is just stored.
        if (key == "enabled") { if (on) SyncService.start(activity) else SyncService.stop(activity) }
        // Reloads after a successful save so the switches show the stored values.
        reload()
    }

    // Shared runner for peer actions. A failed Result shows the given message id, a success clears
    // any earlier note, and both outcomes reload the peers.
    fun act(call: () -> Result<*>, failed: Int) = activity.background(call) { r ->
        note.value = if (r.isFailure) failed else null
        reload()
    }

    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
        SwitchRow(stringResource(R.string.sync_enabled), sync.value.optBoolean("enabled", false)) { setSync("enabled", it) }
        // These defaults (enabled false, start_on_boot true) match the ones passed to the boot
        // notice below, so both read an unset key the same way.
        SwitchRow(stringResource(R.string.sync_boot), sync.value.optBoolean("start_on_boot", true)) { setSync("start_on_boot", it) }
        // Null from BootPolicy means no notice. Otherwise the text is built from the two switches,
        // the receiver's pending flag and attempt count, and the retry cap.
        BootPolicy.bootPendingCopy(sync.value.optBoolean("enabled", false), sync.value.optBoolean("start_on_boot", true),
            BootReceiver.isSyncBootPending(activity), BootReceiver.pendingAttempt(activity), BootReceiver.MAX_RETRIES,
        )?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        // An empty display name falls back to the default label.
        Text(stringResource(R.string.sync_this, name.value.ifEmpty { stringResource(R.string.sync_name_default) }))
        note.value?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
        Row {
            TextButton(onClick = { adding.value = true }) { Text(stringResource(R.string.sync_add_button)) }
            // While NotifPolicy.UnifiedState.syncActive is set, the request goes to SyncService
            // and no note or reload follows. Otherwise the core syncs all peers through act.
            TextButton(onClick = {
                if (NotifPolicy.UnifiedState.syncActive) SyncService.syncNow(activity) else act({ CoreBridge.syncAllNow() }, R.string.sync_failed)
            }) { Text(stringResource(R.string.action_sync_now)) }
        }
        if (peers.value.isEmpty()) Text(stringResource(R.string.sync_nobody))
        // Each peer is grouped by peerBucket from four flags; a missing flag reads as false.
        val grouped = peers.value.groupBy {
            peerBucket(it.optBoolean("trusted"), it.optBoolean("pending"), it.optBoolean("outgoing"), it.optBoolean("discovered"))
        }
        // Sections follow PeerBucket declaration order, not peer order, and a bucket with no peers
        // is skipped.
        for (bucket in PeerBucket.values()) {
            val list = grouped[bucket] ?: continue
            SectionTitle(stringResource(BUCKET_TITLES.getValue(bucket)))
            for (p in list) {
                val id = p.optString("node_id")
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(p.optString("name").ifEmpty { id })
                        // The subtitle joins only the non-empty parts, so a peer with id "n1" and
                        // no address shows "n1" with no trailing separator.
                        Text(listOf(id, p.optString("address")).filter { it.isNotEmpty() }.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                    }
                    // Trusted peers get sync and remove. Incoming requests get accept (trust true)
                    // and remove. Nearby peers get a request that adds them with their own address
                    // and name. Every other bucket gets only remove, which is syncTrust(id, false)
                    // in each case.
                    when (bucket) {
                        PeerBucket.TRUSTED -> {
                            TextButton(onClick = { act({ CoreBridge.syncNow(id) }, R.string.sync_failed) }) { Text(stringResource(R.string.action_sync)) }
                            TextButton(onClick = { act({ CoreBridge.syncTrust(id, false) }, R.string.sync_remove_failed) }) { Text(stringResource(R.string.action_remove)) }
                        }
                        PeerBucket.INCOMING -> {
                            TextButton(onClick = { act({ CoreBridge.syncTrust(id, true) }, R.string.sync_accept_failed) }) { Text(stringResource(R.string.action_accept)) }
                            TextButton(onClick = { act({ CoreBridge.syncTrust(id, false) }, R.string.sync_remove_failed) }) { Text(stringResource(R.string.action_remove)) }
                        }
                        PeerBucket.NEARBY -> TextButton(onClick = {
                            act({ CoreBridge.syncAdd(id, p.optString("address"), p.optString("name")) }, R.string.sync_add_failed)
                        }) { Text(stringResource(R.string.sync_request)) }
                        else -> TextButton(onClick = { act({ CoreBridge.syncTrust(id, false) }, R.string.sync_remove_failed) }) {
                            Text(stringResource(R.string.action_remove))
                        }
                    }
                }
            }
        }
    }

    // The field states are remembered inside this branch, so they leave composition when the
    // dialog closes and start empty each time it opens.
    if (adding.value) {
        val id = remember { mutableStateOf("") }
        val addr = remember { mutableStateOf("") }
        val label = remember { mutableStateOf("") }
        // Confirm needs a non-blank id and address; the name may be empty. All three values are
        // trimmed, the dialog closes before the request is sent, and a failure shows the
        // add-failed note.
        AlertDialog(
            onDismissRequest = { adding.value = false },
            title = { Text(stringResource(R.string.sync_add_title)) },
            text = {
                Column {
                    OutlinedTextField(id.value, { id.value = it }, label = { Text(stringResource(R.string.sync_add_id)) }, singleLine = true)
                    OutlinedTextField(addr.value, { addr.value = it }, label = { Text(stringResource(R.string.sync_add_addr)) }, singleLine = true)
                    OutlinedTextField(label.value, { label.value = it }, label = { Text(stringResource(R.string.sync_add_name)) }, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(enabled = id.value.isNotBlank() && addr.value.isNotBlank(), onClick = {
                    adding.value = false
                    act({ CoreBridge.syncAdd(id.value.trim(), addr.value.trim(), label.value.trim()) }, R.string.sync_add_failed)
                }) { Text(stringResource(R.string.sync_add_send)) }
            },
            dismissButton = { TextButton(onClick = { adding.value = false }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }
}
