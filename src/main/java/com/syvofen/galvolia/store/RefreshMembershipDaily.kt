/*
 * Loops until its coroutine is cancelled, sleeping until the next local midnight in the system
 * zone.
 */
package com.syvofen.galvolia.store

import java.time.Duration
import java.time.ZonedDateTime
import kotlinx.coroutines.delay

/** 刷新会员状态，之后每天零点再刷新一次。 */
internal suspend fun refreshMembershipDaily(store: VoiceStoreModel) {
    while (true) {
        store.refreshMembership()
        val now = ZonedDateTime.now()
        val nextBoundary = now.toLocalDate().plusDays(1) // 今天刚刷完，睡到明天零点再刷
            .atStartOfDay(now.zone)
        // coerceAtLeast(1) keeps each wait at least 1 ms, so the loop never repeats without a
        // pause.
        delay(Duration.between(now, nextBoundary).toMillis().coerceAtLeast(1))
    }
}
