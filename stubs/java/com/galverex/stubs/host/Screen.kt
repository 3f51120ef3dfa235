/*
 * Part of the stand-in host: reads and drives a Compose screen under Robolectric as a user
 * would, through its semantics tree (what a screen reader sees): the texts shown, a tap on the
 * node that shows a text, typing into a field.
 */
package com.galverex.stubs.host

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.shadows.ShadowLooper

class Screen(private val activity: Activity) {
    private fun roots(v: View): List<ViewRootForTest> = when {
        v is ViewRootForTest -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Lets the main looper and the screen's background work settle. */
    fun idle(times: Int = 5) {
        repeat(times) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
    }

    fun nodes(): List<SemanticsNode> {
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
        // Every window of the process: the activity's and those of its dialogs.
        val global = Class.forName("android.view.WindowManagerGlobal")
        @Suppress("UNCHECKED_CAST")
        val views = global.getMethod("getWindowViews").invoke(global.getMethod("getInstance").invoke(null)) as List<View>
        return (views.ifEmpty { listOf(activity.window.decorView) }).flatMap(::roots)
            .flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun textOf(n: SemanticsNode): String =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")

    /** Every text the screen shows, one per node, in tree order. */
    fun texts(): List<String> = nodes().map(::textOf).filter { it.isNotBlank() }

    fun shows(text: String): Boolean = texts().any { it.contains(text) }

    private fun find(text: String, index: Int): SemanticsNode =
        nodes().filter { textOf(it).contains(text) }.getOrNull(index)
            ?: throw AssertionError("nothing shows \"$text\"; the screen shows ${texts()}")

    /** Taps the nearest clickable node at or above the [index]th node showing [text]. */
    fun tap(text: String, index: Int = 0) {
        var n: SemanticsNode? = find(text, index)
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        val action = n?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: throw AssertionError("\"$text\" is not tappable")
        action.invoke()
        idle()
    }

    /** Types [value] into the [index]th text field labelled or filled with [label]. */
    fun type(label: String, value: String, index: Int = 0) {
        var n: SemanticsNode? = find(label, index)
        while (n != null && n.config.getOrNull(SemanticsActions.SetText) == null) n = n.parent
        val action = n?.config?.getOrNull(SemanticsActions.SetText)?.action ?: throw AssertionError("\"$label\" is no text field")
        action.invoke(AnnotatedString(value))
        idle()
    }
}
