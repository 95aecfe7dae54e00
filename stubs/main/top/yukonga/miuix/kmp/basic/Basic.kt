/*
 * Stand-in for the miuix UI library (top.yukonga.miuix.kmp, not served here): the basic components
 * that the app calls, drawn with Compose Material 3.
 */
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.yukonga.miuix.kmp.theme.MiuixTheme
import androidx.compose.material3.ButtonDefaults as M3ButtonDefaults

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
) = androidx.compose.material3.Text(
    text, modifier, color, fontSize = fontSize, fontWeight = fontWeight, lineHeight = lineHeight,
)

@Composable
fun Text(text: AnnotatedString, fontSize: TextUnit = TextUnit.Unspecified, lineHeight: TextUnit = TextUnit.Unspecified) =
    androidx.compose.material3.Text(text, fontSize = fontSize, lineHeight = lineHeight)

/** Container and text colours of a [TextButton]. */
class TextButtonColors(val color: Color, val textColor: Color)

object ButtonDefaults {
    /** The highlighted button of a dialog: primary container, text on primary. */
    @Composable
    fun textButtonColorsPrimary() = MiuixTheme.colorScheme.let { TextButtonColors(it.primary, it.onPrimary) }
}

@Composable
fun TextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: TextButtonColors? = null,
) {
    val c = if (colors == null) M3ButtonDefaults.filledTonalButtonColors()
        else M3ButtonDefaults.buttonColors(containerColor = colors.color, contentColor = colors.textColor)
    androidx.compose.material3.Button(onClick, modifier, enabled, colors = c) { androidx.compose.material3.Text(text) }
}

@Composable
fun Card(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    androidx.compose.material3.Card(modifier, colors = CardDefaults.elevatedCardColors(), content = content)

@Composable
fun Icon(imageVector: ImageVector, contentDescription: String?) = androidx.compose.material3.Icon(imageVector, contentDescription)

/** A section header above a card. */
@Composable
fun SmallTitle(text: String, modifier: Modifier = Modifier) = androidx.compose.material3.Text(
    text, modifier.padding(start = 28.dp, end = 28.dp, top = 8.dp, bottom = 8.dp),
    MiuixTheme.colorScheme.onSurfaceVariantSummary, fontSize = 14.sp, fontWeight = FontWeight.Medium,
)

@Composable
fun LinearProgressIndicator(progress: Float) = androidx.compose.material3.LinearProgressIndicator(progress = { progress })

@Composable
fun TextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String = "",
    singleLine: Boolean = false,
) = androidx.compose.material3.TextField(
    value, onValueChange, label = { androidx.compose.material3.Text(label) }, singleLine = singleLine,
)
