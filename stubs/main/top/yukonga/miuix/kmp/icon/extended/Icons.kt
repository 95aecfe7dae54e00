/*
 * Stand-in for the miuix UI library (top.yukonga.miuix.kmp, not served here): the back and refresh
 * icons, taken from Material icons.
 */
package top.yukonga.miuix.kmp.icon.extended

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.ui.graphics.vector.ImageVector
import top.yukonga.miuix.kmp.icon.MiuixIcons

val MiuixIcons.Back: ImageVector get() = Icons.AutoMirrored.Filled.ArrowBack
val MiuixIcons.Refresh: ImageVector get() = Icons.Filled.Refresh
