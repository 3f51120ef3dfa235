/*
 * Provides two tabs over the core's dictation data. HistoryTab loads up to HISTORY_LIMIT entries,
 * deletes one entry or clears all after ConfirmDelete, and purges entries older than a typed
 * number of days. Each of these changes goes through change(), which wraps the call in
 * runCatching, turns the Result into a note and reloads. ActivityTab loads usage stats and
 * ACTIVITY_DAYS of daily counts once on entry and only displays them.
 */
package com.galverex.mobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import java.text.DateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/** How many of the latest dictations the History tab lists. */
private const val HISTORY_LIMIT = 200

/** The days that the Activity tab shows. */
private const val ACTIVITY_DAYS = 7

/** The core's history, read each time it is shown: delete one or all after a confirm, and
 *  delete those older than a number of days. */
@Composable
internal fun HistoryTab(activity: MainActivity) {
    val items = remember { mutableStateOf(listOf<JSONObject>()) }
    val days = remember { mutableStateOf("") }
    // Message text rather than a resource id, shown in the same color for both successes and
    // failures.
    val note = remember { mutableStateOf<String?>(null) }
    // History entry awaiting a delete confirm, or null.
    val pendingDelete = remember { mutableStateOf<JSONObject?>(null) }
    val confirmClear = remember { mutableStateOf(false) }

    // Reads the history, unwraps it with dataOf and casts it to JSONArray. Any failure along the
    // way, including a failed cast, yields an empty list.
    fun reload() = activity.background({
        runCatching { CoreBridge.dataOf(CoreBridge.nativeGetHistory(HISTORY_LIMIT)) as JSONArray }
            .map { a -> (0 until a.length()).map { a.getJSONObject(it) } }.getOrDefault(emptyList())
    }) { items.value = it }
    LaunchedEffect(Unit) { reload() }

    /** Runs a change off the main thread, then shows its outcome and the history again. */
    fun <T> change(call: () -> T, outcome: (Result<T>) -> String?) = activity.background({ runCatching(call) }) { r ->
        note.value = outcome(r)
        // Reloads after every outcome, so the list reflects what the core holds even when the
        // change failed.
        reload()
    }

    Column(Modifier.padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(days.value, { days.value = it }, Modifier.weight(1f), singleLine = true,
                label = { Text(stringResource(R.string.hist_days)) })
            // Takes the trimmed text as a non-negative integer: " 30 " gives 30 and 0 is accepted,
            // while "-1" or "abc" only shows the set-days prompt. getOrThrow turns a failed purge
            // into a runCatching failure, and on success its value fills the purged message.
            TextButton(onClick = {
                val n = days.value.trim().toIntOrNull()?.takeIf { it >= 0 }
                if (n == null) { note.value = activity.getString(R.string.hist_set_days); return@TextButton }
                change({ CoreBridge.purgeHistory(n).getOrThrow() }) { r ->
                    r.fold({ activity.getString(R.string.hist_purged, it) }, { activity.getString(R.string.hist_purge_failed) })
                }
            }) { Text(stringResource(R.string.hist_delete_older)) }
        }
        note.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Counts the loaded entries, which is at most HISTORY_LIMIT, not the whole history.
            Text(stringResource(R.string.hist_count, items.value.size), Modifier.weight(1f))
            if (items.value.isNotEmpty()) TextButton(onClick = { confirmClear.value = true }) { Text(stringResource(R.string.action_clear)) }
        }
        val list = items.value
        LazyColumn {
            // Rows are keyed by uuid.
            items(list.size, key = { list[it].optString("uuid") }) { i ->
                val h = list[i]
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(h.optString("text"))
                        // ts is read as epoch milliseconds; a missing value becomes 0.
                        Text(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(h.optLong("ts"))),
                            style = MaterialTheme.typography.bodySmall)
                    }
                    IconButton(onClick = { pendingDelete.value = h }) {
                        Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.action_delete))
                    }
                }
            }
        }
    }

    // Confirm deletes by uuid. A null outcome clears the note on success; a failure sets the
    // delete-failed message.
    pendingDelete.value?.let { h ->
        ConfirmDelete(h.optString("text"), { pendingDelete.value = null }) {
            change({ CoreBridge.dataOf(CoreBridge.nativeDeleteHistory(h.optString("uuid"))) }) { r ->
                if (r.isSuccess) null else activity.getString(R.string.hist_delete_failed)
            }
        }
    }
    if (confirmClear.value) {
        // The confirm names the count being cleared, and either outcome leaves a message.
        ConfirmDelete(stringResource(R.string.hist_count, items.value.size), { confirmClear.value = false }) {
            change({ CoreBridge.dataOf(CoreBridge.nativeClearHistory()) }) { r ->
                activity.getString(if (r.isSuccess) R.string.hist_cleared else R.string.hist_clear_failed)
            }
        }
    }
}

/** The core's usage stats and its daily activity over the last days, read each time shown. */
@Composable
internal fun ActivityTab(activity: MainActivity) {
    val stats = remember { mutableStateOf(JSONObject()) }
    val daily = remember { mutableStateOf(listOf<JSONObject>()) }
    // Runs once on entry. A failed read falls back to an empty object or array, so the stat lines
    // show 0 and no days are listed.
    LaunchedEffect(Unit) {
        activity.background({ CoreBridge.usageStats().getOrDefault(JSONObject()) to CoreBridge.dailyActivity(ACTIVITY_DAYS).getOrDefault(JSONArray()) }) { (s, d) ->
            stats.value = s
            daily.value = (0 until d.length()).map { d.getJSONObject(it) }
        }
    }
    Column(Modifier.padding(horizontal = 16.dp)) {
        Text(stringResource(R.string.act_dictations, stats.value.optInt("dictations")))
        Text(stringResource(R.string.act_words, stats.value.optInt("words")))
        Text(stringResource(R.string.act_wpm, stats.value.optInt("wpm")))
        SectionTitle(stringResource(R.string.act_day_title))
        // One line per day, in the order the core returned them.
        for (d in daily.value) Text(stringResource(R.string.act_day_body, d.optString("day"), d.optInt("dictations"), d.optInt("words")))
    }
}
