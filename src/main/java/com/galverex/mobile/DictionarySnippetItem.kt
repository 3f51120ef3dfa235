/*
 * Draws one snippet row, with the trigger above its replacement and edit and delete buttons at the
 * end. Neither button changes the snippet itself. Each one only writes caller-owned states, and
 * whoever observes those states does the actual edit or delete.
 */
package com.galverex.mobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.DictionarySnippetItem(
    trig: String,
    repl: String,
    snipOld: MutableState<String>,
    snipDialog: MutableState<Pair<String, String>>,
    pendingDeleteSnippet: MutableState<String>,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
    ) {
        // weight(1f) gives the text column the leftover width, which keeps both buttons at the
        // row's end.
        Column(Modifier.weight(1f)) {
            Text(trig)
            Text("→ $repl", style = MaterialTheme.typography.bodySmall)
        }
        // Edit stores the current trigger in snipOld, then fills snipDialog with the trigger and
        // replacement pair.
        IconButton(onClick = {
            snipOld.value = trig
            snipDialog.value = Pair(trig, repl)
        }) {
            SnippetEditIcon()
        }
        // Delete only marks this trigger as pending; nothing is removed here.
        IconButton(onClick = {
            pendingDeleteSnippet.value = trig
        }) {
            SnippetDeleteIcon()
        }
    }
}
