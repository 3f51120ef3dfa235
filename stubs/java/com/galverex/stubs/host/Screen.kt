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

@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
class Screen(private val activity: Activity) {
    private fun roots(v: View): List<ViewRootForTest> = when {
        v is ViewRootForTest -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Lets the main looper and the screen's background work settle, laying out each frame
     *  (Robolectric runs no view traversal of its own). */
    fun idle(times: Int = 5) {
        repeat(times) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(20)
            windowRoots().forEach { it.measureAndLayoutForTest() }
            ShadowLooper.idleMainLooper()
        }
    }

    /** The Compose roots in every window of the process: the activity's and its dialogs'. */
    private fun windowRoots(): List<ViewRootForTest> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        @Suppress("UNCHECKED_CAST")
        val views = global.getMethod("getWindowViews").invoke(global.getMethod("getInstance").invoke(null)) as List<View>
        return views.ifEmpty { listOf(activity.window.decorView) }.flatMap(::roots)
    }

    fun nodes(): List<SemanticsNode> {
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
        return windowRoots().flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun textOf(n: SemanticsNode): String =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")

    /** Every text the screen shows, one per node, in tree order. */
    fun texts(): List<String> = nodes().map(::textOf).filter { it.isNotBlank() }

    fun shows(text: String): Boolean = texts().any { it.contains(text) }

    /** The [index]th node (from the end when negative) that shows exactly [text], else one
     *  that contains it. */
    private fun find(text: String, index: Int): SemanticsNode {
        val all = nodes()
        val hits = all.filter { textOf(it) == text }.ifEmpty { all.filter { textOf(it).contains(text) } }
        return hits.getOrNull(if (index < 0) hits.size + index else index)
            ?: throw AssertionError("nothing shows \"$text\"; the screen shows ${texts()}")
    }

    private fun clickable(text: String, index: Int): SemanticsNode? {
        var n: SemanticsNode? = find(text, index)
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        return n
    }

    fun isEnabled(text: String, index: Int = 0): Boolean =
        clickable(text, index)?.config?.contains(SemanticsProperties.Disabled) == false

    /** Taps the nearest enabled clickable node at or above the [index]th node showing [text]. */
    fun tap(text: String, index: Int = 0) {
        val n = clickable(text, index) ?: throw AssertionError("\"$text\" is not tappable")
        if (n.config.contains(SemanticsProperties.Disabled)) throw AssertionError("\"$text\" is disabled")
        n.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Drags the [index]th node showing [text] by [dy] pixels with a finger, in small steps. */
    fun drag(text: String, dy: Float, index: Int = 0) {
        val node = find(text, index)
        val view = windowRoots().first { r -> r.semanticsOwner.unmergedRootSemanticsNode.let { root ->
            generateSequence(node) { it.parent }.any { it.id == root.id } } }.view
        val c = node.boundsInRoot.center
        val t0 = android.os.SystemClock.uptimeMillis()
        fun send(action: Int, y: Float, step: Int) {
            val e = android.view.MotionEvent.obtain(t0, t0 + step * 16L, action, c.x, y, 0)
            view.dispatchTouchEvent(e)
            e.recycle()
            idle(1)
        }
        send(android.view.MotionEvent.ACTION_DOWN, c.y, 0)
        for (i in 1..10) send(android.view.MotionEvent.ACTION_MOVE, c.y + dy * i / 10, i)
        send(android.view.MotionEvent.ACTION_UP, c.y + dy, 11)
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
