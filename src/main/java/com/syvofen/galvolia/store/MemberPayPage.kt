/*
 * Holds the fixed styling and lookup data for the membership payment page: three colours, keywords
 * that mark a plan as lifetime, and the ordered benefit labels paired with their drawable
 * resources.
 */
package com.syvofen.galvolia.store

import androidx.compose.ui.graphics.Color
import com.syvofen.galvolia.R

/**
 * Colours are ARGB hex; the leading FF makes each fully opaque.
 */
private val violet = Color(0xFF8508FF)
/**
 * Unlike its neighbours, this colour is public, so code outside this file can use it.
 */
val lavender = Color(0xFFC9A1EF)
private val mutedWhite = Color(0xFFC8BAD5)

// 套餐名称中表示终身会员的关键词
private val lifetimeNames: List<String> = listOf("终身", "永久", "终生", "lifetime")

// ═══════════════════════════════════════════════════
// 8 个权益名称与图标
// ═══════════════════════════════════════════════════

private val benefitIcons: List<Pair<String, Int>> = listOf(
    "语音变声" to R.drawable.pay_voice,
    "超多音效" to R.drawable.pay_effects,
    "悬浮窗" to R.drawable.pay_float,
    "海量语音包" to R.drawable.pay_packs,
    "专属客服" to R.drawable.pay_support,
    "免广告" to R.drawable.pay_adfree,
    "开黑助手" to R.drawable.pay_game,
    "语音收藏" to R.drawable.pay_favorites,
)
