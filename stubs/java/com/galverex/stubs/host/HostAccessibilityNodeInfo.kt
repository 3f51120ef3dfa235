/*
 * Part of the stand-in host: the system side of the accessibility framework that Robolectric
 * lacks. A node's findFocus searches the window's node tree the host was given for the node
 * holding input (or accessibility) focus, as the system answers an accessibility service.
 */
package com.galverex.stubs.host

import android.view.accessibility.AccessibilityNodeInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAccessibilityNodeInfo

@Implements(AccessibilityNodeInfo::class)
class HostAccessibilityNodeInfo : ShadowAccessibilityNodeInfo() {
    @RealObject
    private lateinit var node: AccessibilityNodeInfo

    @Implementation
    protected fun findFocus(focus: Int): AccessibilityNodeInfo? {
        fun search(n: AccessibilityNodeInfo): AccessibilityNodeInfo? {
            val hit = if (focus == AccessibilityNodeInfo.FOCUS_INPUT) n.isFocused else n.isAccessibilityFocused
            if (hit) return n
            return (0 until n.childCount).firstNotNullOfOrNull { i -> n.getChild(i)?.let(::search) }
        }
        return (0 until node.childCount).firstNotNullOfOrNull { i -> node.getChild(i)?.let(::search) }
    }
}
