/*
 * Stand-in for the miuix UI library (top.yukonga.miuix.kmp, not served here): a dialog in a window
 * of its own (a Compose Dialog) with a title, an optional summary and its content in a column.
 */
package top.yukonga.miuix.kmp.window

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun WindowDialog(
    show: Boolean,
    title: String? = null,
    summary: String? = null,
    onDismissRequest: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    if (!show) return
    Dialog({ onDismissRequest?.invoke() }) {
        Surface(shape = RoundedCornerShape(24.dp)) {
            Column(Modifier.padding(24.dp)) {
                title?.let { Text(it, Modifier.padding(bottom = 12.dp), fontSize = 19.sp, fontWeight = FontWeight.Medium) }
                summary?.let {
                    Text(it, Modifier.padding(bottom = 12.dp), MiuixTheme.colorScheme.onSurfaceVariantSummary, 15.sp)
                }
                content()
            }
        }
    }
}
