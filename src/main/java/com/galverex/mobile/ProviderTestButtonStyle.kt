package com.galverex.mobile

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.ButtonDefaults
import androidx.compose.ui.unit.Dp

/**
 * Pins the test button's sizing to the Material button defaults.
 */
object ProviderTestButtonStyle {
    /**
     * Changing these values resizes every test button at once.
     */
    val MinHeight: Dp = ButtonDefaults.MinHeight
    val ContentPadding: PaddingValues = ButtonDefaults.ContentPadding
}
