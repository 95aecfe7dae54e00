/*
 * Stand-in for the miuix UI library (top.yukonga.miuix.kmp, not served here): the theme colours that
 * the app reads, taken from the Material 3 colour scheme in effect.
 */
package top.yukonga.miuix.kmp.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

/** The colour roles the app uses. */
class Colors(val primary: Color, val onPrimary: Color, val error: Color, val onSurfaceVariantSummary: Color)

object MiuixTheme {
    val colorScheme: Colors
        @Composable @ReadOnlyComposable
        get() = MaterialTheme.colorScheme.let { Colors(it.primary, it.onPrimary, it.error, it.onSurfaceVariant) }
}
