/*
 * VIP level plus expiry seconds; active only when level exceeds 1.
 */
package com.syvofen.galvolia.member

data class MemberInfo(val vipLevel: Int, val expiresAt: Long) {
    val isActive: Boolean get() = vipLevel > 1
}
