/*
 * Works out the user's membership and whether store voices may be used. When the member service is
 * on, state and expiry come from the cached member record. Otherwise they come from a private
 * preferences file, which is read only when testMembership is set and is written by setTestState.
 * state relies on expiresOn for its expiry check, and setTestState reads expiresOn before it
 * writes a new date.
 */
package com.syvofen.galvolia.store

import android.content.Context
import com.syvofen.galvolia.member.MemberApi
import com.syvofen.galvolia.member.cachedMember
import com.syvofen.galvolia.member.expiresOn
import java.time.Instant
import java.time.LocalDate

// 会员接口
object VoiceAccess {
    // 商店已配置入口地址
    val storeEnabled = "https://voice-store.example/voice/".isNotBlank()

    private const val prefs = "offline_voice_account"

    // 仅在明确开启内测支持时记录账户状态
    val testMembership: Boolean = false

    // 账户信息接口
    fun state(ctx: Context): Membership {
        // With the store off everyone counts as Guest, but allowed still grants access in that
        // case.
        if (!storeEnabled) return Membership.Guest
        if (MemberApi.enabled) {
            val account = cachedMember(ctx) ?: return Membership.Guest
            if (account.isActive) return Membership.Active
            val now = Instant.now().epochSecond
            // The result is Expired only when the expiry second is positive and not later than
            // now. An expiry of zero or a future time gives Guest.
            return if (account.expiresAt in 1..now) Membership.Expired else Membership.Guest
        }
        if (!testMembership) return Membership.Guest
        val sp = ctx.getSharedPreferences(prefs, Context.MODE_PRIVATE)
        val state = sp.getString("membership", null)
            ?.let { saved -> Membership.entries.firstOrNull { it.name == saved } }
            ?: Membership.Guest
        // MemberApi is off at this point, so expiresOn reads the preferences. A saved Active
        // always has a valid_through date or is given one, so the non-null assertion holds.
        if (state == Membership.Active && expiresOn(ctx)!!.isBefore(LocalDate.now())) return Membership.Expired
        return state
    }

    // 是否允许使用商店音色
    fun allowed(ctx: Context): Boolean = !storeEnabled || state(ctx) == Membership.Active

    // 会员到期日
    fun expiresOn(ctx: Context): LocalDate? {
        if (MemberApi.enabled) return cachedMember(ctx)?.expiresOn()
        val sp = ctx.getSharedPreferences(prefs, Context.MODE_PRIVATE)
        // valid_through is stored as an epoch-day count.
        if (sp.contains("valid_through")) return LocalDate.ofEpochDay(sp.getLong("valid_through", 0))
        if (sp.getString("membership", null) != Membership.Active.name) return null
        // An Active record with no date gets one a month from today. It is saved so that later
        // calls return the same day, and plusMonths clamps it to the end of a shorter month.
        val deadline = LocalDate.now().plusMonths(1)
        sp.edit().putLong("valid_through", deadline.toEpochDay()).apply()
        return deadline
    }

    // 写入内测账户状态
    fun setTestState(ctx: Context, value: Membership, plan: MemberPlan) {
        // Throws IllegalStateException unless test membership is on.
        check(testMembership)
        val today = LocalDate.now()
        val editor = ctx.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit()
            .putString("membership", value.name)
        when (value) {
            Membership.Active -> {
                // A renewal counts from the later of today and the current expiry, so any time
                // left is kept.
                val base = expiresOn(ctx)?.let { maxOf(today, it) as LocalDate } ?: today
                editor.putLong("valid_through", plan.extend(base).toEpochDay())
            }
            Membership.Guest -> editor.remove("valid_through")
            // Sets the stored expiry to yesterday, so it is already past.
            Membership.Expired -> editor.putLong("valid_through", today.minusDays(1).toEpochDay())
        }
        editor.apply()
    }
}
