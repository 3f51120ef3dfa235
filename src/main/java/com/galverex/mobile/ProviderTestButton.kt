package com.galverex.mobile

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign

/**
 * The provider card's in-place Test button: enabled only when [enabled] is
 * set and no test is running, shows a "testing" label while [busy], and
 * re-enables when the test finishes.
 */
@Composable
fun ProviderTestButton(enabled: Boolean, busy: Boolean, onTest: () -> Unit) {
    // Disabled while busy, so a second tap cannot start an overlapping test. The button re-enables
    // once the caller sets busy back to false.
    OutlinedButton(
        onClick = onTest,
        enabled = enabled && !busy,
        modifier = Modifier.heightIn(min = ProviderTestButtonStyle.MinHeight),
        contentPadding = ProviderTestButtonStyle.ContentPadding,
    ) {
        // textAlign Center makes the label center across the button's full
        // width rather than at the Text composable's natural width.
        Text(
            text = if (busy) stringResource(R.string.provider_test_testing)
            else stringResource(R.string.provider_test_run),
            textAlign = TextAlign.Center,
        )
    }
}
