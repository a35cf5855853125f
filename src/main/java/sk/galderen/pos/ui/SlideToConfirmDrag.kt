/*
 * Turns horizontal drags into a slide-to-confirm gesture. The offset follows the finger, clamped
 * to 0..maxDragPx. On release, it either snaps to the end and fires onConfirm or returns to 0. The
 * state objects come from the caller, so their values stay readable outside this gesture loop.
 */
package sk.galderen.pos.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.slideToConfirmDrag(
    thresholdPx: Float,
    maxDragPx: Float,
    onConfirm: () -> Unit,
    dragOffsetPx: MutableFloatState,
    hasTriggered: MutableState<Boolean>
) {
    detectHorizontalDragGestures(
        onHorizontalDrag = { _, dragAmount ->
            dragOffsetPx.floatValue = (dragOffsetPx.floatValue + dragAmount)
                .coerceIn(0f, maxDragPx)
        },
        onDragEnd = {
            if (dragOffsetPx.floatValue >= thresholdPx) {
                // Example: with thresholdPx 200, releasing at 250 sets the flag, snaps to
                // maxDragPx and then calls onConfirm. This function never reads or resets
                // hasTriggered.
                hasTriggered.value = true
                dragOffsetPx.floatValue = maxDragPx
                onConfirm()
            } else {
                dragOffsetPx.floatValue = 0f
            }
        },
        onDragCancel = { dragOffsetPx.floatValue = 0f }
    )
}
