/*
 * Draws small Compose pieces for a payment screen in a violet and lavender palette, and assigns
 * values to MutableState holders so that composables reading them recompose. The mark's look
 * depends only on its selected flag, and the dialog routes every way of closing it to one caller
 * callback.
 */
package com.syvofen.galvolia.store

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syvofen.galvolia.member.PaymentMethod

// Round selection mark, the dialog shown after a successful payment,
// and two small helpers that write values into state holders.

private val violet = Color(0xFF8508FF)
/**
 * Lavender appears only as the unselected ring, while violet both fills and rings the selected
 * mark.
 */
private val lavender = Color(0xFFC9A1EF)

@Composable
private fun SelectionMark(
    selected: Boolean,
    modifier: Modifier
) {
    // The caller's modifier comes first, so its size sets the circle's diameter, and clipping
    // before background keeps the fill inside the ring.
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(if (selected) violet else Color.Transparent)
            .border(
                width = 1.dp,
                color = if (selected) violet else lavender,
                shape = CircleShape
            ),
        contentAlignment = Alignment.Center
    ) {
        if (selected) {
            // The check fills 74 percent of the box, so a 20 dp mark shows a 14.8 dp icon with a
            // violet margin around it.
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(0.74f),
                tint = Color.White
            )
        }
    }
}

@Composable
fun PaymentSuccessDialog(onDismiss: () -> Unit) {
    // Back, an outside tap and the confirm button all call onDismiss, so the caller must remove
    // the dialog from composition there or it stays shown.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("支付成功", color = Color.White, fontWeight = FontWeight.Bold) },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("确定", color = Color.White) }
        },
        containerColor = Color(0xFF2B1941),
        titleContentColor = Color.White
    )
}

private fun setStringState(
    state: MutableState<String>,
    value: String
) {
    // Writing through the state holder lets any composable reading it recompose with the new
    // value.
    state.value = value
}

private fun setPaymentMethodState(
    state: MutableState<PaymentMethod>,
    value: PaymentMethod
) {
    state.value = value
}
