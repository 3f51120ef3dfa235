/*
 * Lets the user manage two core lists, custom words and text snippets, on two sub-tabs. Both lists
 * load together through CoreBridge in one background call and reload after each add, edit or
 * delete. Deletes go through a pending value that opens a confirm dialog, with an empty string
 * meaning nothing is pending. The snippet dialog opens either for a new snippet (snipAdding) or
 * seeded with an existing pair (snipDialog). snipOld holds the trigger being edited, so a rename
 * can remove the old entry.
 */
package com.galverex.mobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Seed meaning no snippet is being edited; the dialog stays closed while snipDialog equals it and
 * snipAdding is false.
 */
private val NO_SNIP = Pair("", "")

/** Custom words and voice snippets, each deleted only after a confirm. */
@Composable
internal fun DictionaryTab(activity: MainActivity) {
    // Selected sub-tab: 0 shows words, 1 shows snippets.
    val sub = remember { mutableIntStateOf(0) }
    val words = remember { mutableStateOf(listOf<String>()) }
    val snippets = remember { mutableStateOf(listOf<Pair<String, String>>()) }
    val newWord = remember { mutableStateOf("") }
    // Shows the duplicate error. It is set by a case-insensitive local match or by a failed
    // addWord, and cleared on each edit of the field.
    val duplicate = remember { mutableStateOf(false) }
    // Word, and below it snippet trigger, awaiting a delete confirm; an empty string means none is
    // pending.
    val pendingDeleteWord = remember { mutableStateOf("") }
    val pendingDeleteSnippet = remember { mutableStateOf("") }
    // Trigger of the snippet being edited. Empty means the dialog adds a new snippet, which picks
    // the title and skips the rename delete.
    val snipOld = remember { mutableStateOf("") }
    val snipDialog = remember { mutableStateOf(NO_SNIP) }
    // Opens the dialog for a new snippet, since a NO_SNIP seed alone keeps it closed.
    val snipAdding = remember { mutableStateOf(false) }

    // Fetches words and snippets as one pair and replaces both lists.
    fun reload() = activity.background({ CoreBridge.getWords() to CoreBridge.getSnippets() }) {
        words.value = it.first
        snippets.value = it.second
    }
    LaunchedEffect(Unit) { reload() }

    Column(Modifier.padding(horizontal = 16.dp)) {
        TabRow(selectedTabIndex = sub.intValue) {
            Tab(sub.intValue == 0, { sub.intValue = 0 }, text = { Text(stringResource(R.string.dict_tab_words)) })
            Tab(sub.intValue == 1, { sub.intValue = 1 }, text = { Text(stringResource(R.string.dict_tab_snippets)) })
        }
        if (sub.intValue == 0) {
            SectionTitle(stringResource(R.string.dict_words_title))
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    newWord.value, { newWord.value = it; duplicate.value = false },
                    label = { Text(stringResource(R.string.dict_new_word)) }, singleLine = true, modifier = Modifier.weight(1f),
                )
                // Trims the entry and ignores it if empty. A case-insensitive match against the
                // loaded list flags a duplicate without calling the core, e.g. "Kotlin" when
                // "kotlin" is listed. On success the field clears and the list reloads; a failed
                // add is also shown as a duplicate.
                Button(onClick = {
                    val w = newWord.value.trim()
                    if (w.isEmpty()) return@Button
                    if (words.value.any { it.equals(w, ignoreCase = true) }) { duplicate.value = true; return@Button }
                    activity.background({ CoreBridge.addWord(w) }) { r ->
                        if (r.isSuccess) { newWord.value = ""; reload() } else duplicate.value = true
                    }
                }, Modifier.padding(start = 8.dp)) { Text(stringResource(R.string.action_add)) }
            }
            if (duplicate.value) Text(stringResource(R.string.dict_dup), color = MaterialTheme.colorScheme.error)
            if (words.value.isEmpty()) Text(stringResource(R.string.dict_no_words))
            val list = words.value
            // Keys are "w:" plus the word, so a row keeps its identity across reloads while its
            // word is unchanged.
            val wordKey = DictionaryItemKeyLookup({ "w:$it" }, list)
            LazyColumn {
                items(list.size, key = { wordKey(it)!! }, contentType = ItemsContentTypeLookup(ItemsDefaultContentType, list)) { i ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(list[i], Modifier.weight(1f))
                        // Handed the word and the pending-delete state; the confirm dialog further
                        // down opens once that state is non-empty.
                        IconButton(onClick = DictionaryWordDeleteAction(list[i], pendingDeleteWord)) {
                            Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.action_delete))
                        }
                    }
                }
            }
        } else {
            SectionTitle(stringResource(R.string.dict_snippets_title))
            Text(stringResource(R.string.dict_snippets_sub), style = MaterialTheme.typography.bodySmall)
            // Clears the edit trigger and the seed so the dialog opens empty and in add mode.
            TextButton(onClick = {
                snipOld.value = ""
                snipDialog.value = NO_SNIP
                snipAdding.value = true
            }) { Text(stringResource(R.string.dict_add_snippet)) }
            if (snippets.value.isEmpty()) Text(stringResource(R.string.dict_no_snippets))
            val list = snippets.value
            // Keys snippets by trigger with an "s:" prefix; the key function casts each item back
            // to a Pair to read that trigger.
            val snipKey = DictionaryItemKeyLookup({ "s:" + (it as Pair<*, *>).first }, list)
            LazyColumn {
                items(list.size, key = { snipKey(it)!! }, contentType = ItemsContentTypeLookup(ItemsDefaultContentType, list)) { i ->
                    Column { DictionarySnippetItem(list[i].first, list[i].second, snipOld, snipDialog, pendingDeleteSnippet) }
                }
            }
        }
    }

    // The second lambda clears the pending word; the trailing one deletes the word by its text and
    // reloads.
    if (pendingDeleteWord.value.isNotEmpty()) {
        val w = pendingDeleteWord.value
        ConfirmDelete(w, { pendingDeleteWord.value = "" }) { activity.background({ CoreBridge.deleteWord(w) }) { reload() } }
    }
    if (pendingDeleteSnippet.value.isNotEmpty()) {
        val t = pendingDeleteSnippet.value
        ConfirmDelete(t, { pendingDeleteSnippet.value = "" }) { activity.background({ CoreBridge.deleteSnippet(t) }) { reload() } }
    }
    // Open while adding, or while any seed other than NO_SNIP is set.
    if (snipAdding.value || snipDialog.value != NO_SNIP) {
        val seed = snipDialog.value
        // Remembered per seed, so opening a different snippet's pair resets both fields, while
        // typing keeps them because the seed is unchanged.
        val trigger = remember(seed) { mutableStateOf(seed.first) }
        val replacement = remember(seed) { mutableStateOf(seed.second) }
        // Clears both openers; dismiss, cancel and save all go through it.
        val close = { snipAdding.value = false; snipDialog.value = NO_SNIP }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(stringResource(if (snipOld.value.isEmpty()) R.string.dict_add_snippet else R.string.dict_edit_snippet)) },
            text = {
                Column {
                    OutlinedTextField(trigger.value, { trigger.value = it }, label = { Text(stringResource(R.string.dict_trigger)) }, singleLine = true)
                    // The replacement has no singleLine and is saved untrimmed, unlike the
                    // trigger.
                    OutlinedTextField(replacement.value, { replacement.value = it }, label = { Text(stringResource(R.string.dict_replacement)) })
                }
            },
            confirmButton = {
                TextButton(enabled = trigger.value.isNotBlank(), onClick = {
                    val old = snipOld.value
                    val t = trigger.value.trim()
                    val r = replacement.value
                    close()
                    activity.background({
                        // A renamed trigger drops the snippet saved under the old one.
                        if (old.isNotEmpty() && old != t) CoreBridge.deleteSnippet(old)
                        // Runs after any rename delete. Editing trigger "brb" to "BRB" deletes
                        // "brb" and then saves under "BRB"; saving under the same trigger just
                        // puts the new replacement.
                        CoreBridge.putSnippet(t, r)
                    }) { reload() }
                }) { Text(stringResource(R.string.action_save)) }
            },
            dismissButton = { TextButton(onClick = close) { Text(stringResource(R.string.action_cancel)) } },
        )
    }
}
