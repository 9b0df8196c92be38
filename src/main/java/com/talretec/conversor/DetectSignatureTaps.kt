/*
 * Listens for taps and records a tap as tapPosition only when it falls within the rectangle given
 * by imageOffset and imageRenderSize. Both are taken as pointer coordinates. Taps outside that
 * rectangle leave the previous position unchanged.
 */
package com.talretec.conversor

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

suspend fun PointerInputScope.detectSignatureTaps(
    imageOffset: MutableState<Offset>,
    imageRenderSize: MutableState<IntSize>,
    tapPosition: MutableState<Offset?>
) {
    detectTapGestures { offset ->
        val offsetVal = imageOffset.value
        val left = offsetVal.x
        val top = offsetVal.y
        val sizeVal = imageRenderSize.value
        // The bounds are inclusive: with an offset of (10, 20) and a size of 100x50, a tap at
        // (110, 70) is accepted.
        val right = left + sizeVal.width
        val bottom = top + sizeVal.height
        // Only taps inside the rendered page image are accepted
        if (offset.x >= left && offset.x <= right && offset.y >= top && offset.y <= bottom) {
            tapPosition.value = offset
        }
    }
}
