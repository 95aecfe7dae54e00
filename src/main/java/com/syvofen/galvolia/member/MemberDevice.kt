/*
 * Derives a stable device number by hashing ANDROID_ID, or a persisted random UUID when that is
 * absent.
 */
package com.syvofen.galvolia.member

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import java.util.UUID

object MemberDevice {
    // "9774d56d682e549c" is a widely shared ANDROID_ID and is treated as missing.
    @SuppressLint("HardwareIds")
    fun androidId(ctx: Context): String = runCatching {
        Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
    }.getOrDefault("").takeIf { it != "9774d56d682e549c" }.orEmpty()

    /**
     * Synchronized so concurrent first calls can't store two different UUIDs.
     */
    @Synchronized
    fun number(ctx: Context): String {
        val id = androidId(ctx).ifBlank {
            val p = ctx.getSharedPreferences("offline_voice_account", Context.MODE_PRIVATE)
            p.getString("device_number", null)?.takeIf { it.isNotBlank() }
                ?: UUID.randomUUID().toString().also {
                    // A failed synchronous write throws instead of returning a number that would
                    // change next time.
                    check(p.edit().putString("device_number", it).commit()) { "设备号保存失败" }
                }
        }
        return deviceNumberFor(id, "com.exivo.connect.fcm")
    }
}
