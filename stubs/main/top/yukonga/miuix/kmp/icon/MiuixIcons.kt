/*
 * Stand-in for the miuix UI library (top.yukonga.miuix.kmp, not served here): the icon set the app
 * names, with its two icons (extended.Back, extended.Refresh) taken from Material icons.
 */
package top.yukonga.miuix.kmp.icon

object MiuixIcons
