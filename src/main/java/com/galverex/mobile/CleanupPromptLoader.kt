/*
 * Fetches the default cleanup prompt on activity.workers, then publishes the result to two Compose
 * states on the UI thread: the prompt text on success, or an empty text with promptFailed set on
 * any exception.
 */
package com.galverex.mobile

import androidx.compose.runtime.MutableState

internal class CleanupPromptLoader(
    private val activity: MainActivity,
    private val defaultText: MutableState<String>,
    private val promptFailed: MutableState<Boolean>,
) {
    fun load() {
        activity.workers.execute {
            try {
                val prompt = CoreBridge.defaultCleanupPrompt().getOrThrow()
                // Both writes are posted to the UI thread together, so observers never see the new
                // text paired with a stale flag.
                activity.runOnUiThread {
                    defaultText.value = prompt
                    promptFailed.value = false
                }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    defaultText.value = ""
                    promptFailed.value = true
                }
            }
        }
    }
}
