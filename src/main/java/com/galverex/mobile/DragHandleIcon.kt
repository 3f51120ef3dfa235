/*
 * Lets the user reorder a lazy list by dragging this icon. The dragged id, its current index and
 * the accumulated vertical offset live in state objects the caller passes in, so handles that
 * share them allow only one drag at a time. Start claims the drag when none is active, each drag
 * step may call onMove and update the index, and end or cancel clear the claim. The caller must
 * apply onMove to items, and the list's item keys must equal id for the visible-item lookup to
 * succeed.
 */
package com.galverex.mobile

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import org.json.JSONObject

/**
 * Hamburger drag-handle icon. Detects the drag via [detectDragGestures] on the
 * icon itself, adds each vertical `onDrag` delta to a running offset, and
 * moves the item once its shifted center falls inside another of
 * [listState]'s visible items.
 */
@Composable
internal fun DragHandleIcon(
    id: String,
    items: List<JSONObject>,
    idOf: (JSONObject) -> String,
    listState: LazyListState,
    onMove: (Int, Int) -> Unit,
    draggingState: MutableState<String?>,
    dragIdxState: MutableIntState,
    accumulatedState: MutableFloatState,
) {
    // The gesture outlives recompositions, so each step reads the latest items and onMove.
    val currentItems by rememberUpdatedState(items)
    val currentOnMove by rememberUpdatedState(onMove)
    Icon(
        Icons.Filled.Menu,
        contentDescription = stringResource(R.string.drag_reorder),
        modifier = Modifier.pointerInput(id) {
            // Keying pointerInput on id restarts the detector when this icon is reused for another
            // item; consuming each change keeps the movement from also reaching other gesture
            // handlers.
            detectDragGestures(
                onDragStart = { _ ->
                    if (draggingState.value == null) {
                        // A start from another handle is ignored while draggingState already holds
                        // an id.
                        draggingState.value = id
                        // indexOfFirst yields -1 when id is not in items, and onDrag then skips
                        // every step until the drag ends.
                        dragIdxState.value = currentItems.indexOfFirst { idOf(it) == id }
                        accumulatedState.floatValue = 0f
                    }
                },
                onDragEnd = { draggingState.value = null; dragIdxState.value = -1 },
                onDragCancel = { draggingState.value = null; dragIdxState.value = -1 },
                onDrag = { change, dragAmount ->
                    change.consume()
                    if (draggingState.value != id) return@detectDragGestures
                    val from = dragIdxState.value
                    if (from < 0) return@detectDragGestures
                    accumulatedState.floatValue += dragAmount.y
                    val visible = listState.layoutInfo.visibleItemsInfo
                    val me = visible.firstOrNull { it.key == id } ?: return@detectDragGestures
                    val myCenterY = me.offset + me.size / 2f + accumulatedState.floatValue
                    val target = visible.firstOrNull { v ->
                        myCenterY >= v.offset && myCenterY < v.offset + v.size
                    }?.index ?: from
                    if (target in currentItems.indices && target != from) {
                        // Example: an item at offset 200 with size 100 has its center at 250; a
                        // drag of +80 puts it at 330, inside the next item spanning 300 to 400, so
                        // it moves one slot. The offset is then reset because the new slot already
                        // accounts for the distance covered. A center that lands in a gap falls
                        // back to from, so nothing moves.
                        currentOnMove(from, target)
                        dragIdxState.value = target
                        accumulatedState.floatValue = 0f
                    }
                },
            )
        },
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
