/*
 * Expiry-date conversion, and reading the cached member from preferences.
 */
package com.syvofen.galvolia.member

import android.content.Context
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

fun MemberInfo.expiresOn(): LocalDate? =
    if (expiresAt > 0) Instant.ofEpochSecond(expiresAt).atZone(ZoneId.systemDefault()).toLocalDate() else null

/**
 * Null unless a level is stored; a missing end reads as 0, which gives no expiry date.
 */
fun cachedMember(ctx: Context): MemberInfo? {
    val p = MemberApi.prefs(ctx)
    return if (p.contains("member_vip_level")) MemberInfo(p.getInt("member_vip_level", 0), p.getLong("member_end", 0)) else null
}
