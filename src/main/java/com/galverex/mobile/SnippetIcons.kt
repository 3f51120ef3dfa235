/*
 * Two composable icons for snippet actions, edit and delete, each a filled Material icon whose
 * accessibility description is read from a string resource.
 */
package com.galverex.mobile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
internal fun SnippetEditIcon() {
    Icon(Icons.Filled.Edit, contentDescription = stringResource(R.string.action_edit))
}

@Composable
internal fun SnippetDeleteIcon() {
    Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.action_delete))
}
