/*
 * Checks that VoiceAccess derives membership only from the member record cached in MemberApi's
 * preferences, and that MemberPlan extends dates correctly. cache() commits a level and an end
 * time in epoch seconds, and each assertion then reads state, allowed and expiresOn back from that
 * record. A separate test shows setTestState throws and leaves the state unchanged.
 */
package com.syvofen.galvolia.store

import com.syvofen.galvolia.member.MemberApi
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Access rules: only the cached member record opens store voices. */
@RunWith(RobolectricTestRunner::class)
class VoiceAccessTest {
    private val app = RuntimeEnvironment.getApplication()

    // test code alone writes a member into the cache
    private fun cache(level: Int, end: Long) =
        MemberApi.prefs(app).edit().putInt("member_vip_level", level).putLong("member_end", end).commit()

    @Test
    fun stateFollowsCachedMember() {
        // With nothing cached the result is Guest, access is denied and there is no expiry date.
        assertEquals(Membership.Guest, VoiceAccess.state(app))
        assertFalse(VoiceAccess.allowed(app))
        assertNull(VoiceAccess.expiresOn(app))
        // 40 days ahead, at 86 400 seconds per day.
        val end = Instant.now().plusSeconds(40 * 86_400).epochSecond
        cache(2, end)
        assertEquals(Membership.Active, VoiceAccess.state(app))
        assertTrue(VoiceAccess.allowed(app))
        // The expiry is the end instant converted to a date in the device's default zone.
        assertEquals(Instant.ofEpochSecond(end).atZone(ZoneId.systemDefault()).toLocalDate(), VoiceAccess.expiresOn(app))
        // level 1 is not a paid level: past end is Expired, future end is Guest
        cache(1, Instant.now().epochSecond - 60)
        assertEquals(Membership.Expired, VoiceAccess.state(app))
        assertFalse(VoiceAccess.allowed(app))
        cache(1, end)
        assertEquals(Membership.Guest, VoiceAccess.state(app))
    }

    @Test
    fun testStateCannotBeSet() {
        assertThrows(IllegalStateException::class.java) { VoiceAccess.setTestState(app, Membership.Active, MemberPlan.Year) }
        // Still Guest after the throw, so the refused call wrote nothing.
        assertEquals(Membership.Guest, VoiceAccess.state(app))
    }

    @Test
    fun planExtends() {
        // Adding a month to 31 January 2024 clamps to 29 February, a leap day. Lifetime always
        // gives LocalDate.MAX, and extending MAX stays MAX instead of overflowing.
        assertEquals(LocalDate.of(2024, 2, 29), MemberPlan.Month.extend(LocalDate.of(2024, 1, 31)))
        assertEquals(LocalDate.of(2025, 1, 31), MemberPlan.Year.extend(LocalDate.of(2024, 1, 31)))
        assertEquals(LocalDate.MAX, MemberPlan.Lifetime.extend(LocalDate.of(2024, 1, 31)))
        assertEquals(LocalDate.MAX, MemberPlan.Month.extend(LocalDate.MAX))
    }
}
