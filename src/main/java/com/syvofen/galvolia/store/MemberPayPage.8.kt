/*
 * Draws a small decorative mark of three filled parallelogram stripes in one purple on a fixed 31
 * by 11 dp canvas.
 */
package com.syvofen.galvolia.store

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.dp

// Three slanted stripes whose opacity rises left to right, or right to left when reversed.
@Composable
private fun BenefitStripes(reverse: Boolean) {
    Canvas(Modifier.size(width = 31.dp, height = 11.dp)) {
        repeat(3) { index ->
            val x = size.width * index / 3f
            // Top edge runs x+2 to x+8 dp, bottom x to x+6 dp: each stripe is 6 dp wide and leans
            // right by 2 dp.
            val path = Path().apply {
                moveTo(x + 2.dp.toPx(), 0f)
                lineTo(x + 8.dp.toPx(), 0f)
                lineTo(x + 6.dp.toPx(), size.height)
                lineTo(x, size.height)
                close()
            }
            // With reverse set, index 0 maps to alpha 1, putting the opaque stripe leftmost.
            drawPath(path, Color(0xFFCB12FF).copy(alpha = listOf(0.25f, 0.58f, 1f)[if (reverse) 2 - index else index]))
        }
    }
}
