/*
 * Lists the paid plans with their display text and computes the expiry date after a purchase.
 */
package com.syvofen.galvolia.store

import java.time.LocalDate

enum class MemberPlan(val title: String, val price: String, val original: String, val rate: String) {
    Month("月卡会员", "29.9", "59", "¥1.00/天"),
    Year("年度会员", "69.9", "159", "¥0.2/天"),
    Lifetime("终身会员", "179.9", "399", "终身有效");
    fun extend(from: LocalDate): LocalDate = when {
        // LocalDate.MAX means never expiring, so extending MAX with any plan stays MAX.
        this == Lifetime || from == LocalDate.MAX -> LocalDate.MAX
        this == Year -> from.plusYears(1)
        else -> from.plusMonths(1)
    }
}
