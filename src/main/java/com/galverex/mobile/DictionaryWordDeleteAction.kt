/*
 * A no-argument action that marks one word as pending deletion by writing it to shared state.
 */
package com.galverex.mobile

import androidx.compose.runtime.MutableState

internal class DictionaryWordDeleteAction(
    private val word: String,
    private val pendingDeleteWord: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        pendingDeleteWord.value = word
    }
}
