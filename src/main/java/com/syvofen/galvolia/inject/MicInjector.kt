/*
 * Bridge to the privileged injection service that puts the converted voice into the microphone
 * path. liveOn tells whether live injection runs; appLabel names the app that records.
 */
package com.syvofen.galvolia.inject

import android.content.Context

object MicInjector {
    /** 实时注入在运行。 */
    @Volatile var liveOn = false

    /** 读应用名用的上下文（应用级）。 */
    @Volatile var ctx: Context? = null

    /** 包名对应的应用名；读不到时就是包名。 */
    fun appLabel(pkg: String): String {
        val pm = ctx?.packageManager ?: return pkg
        return runCatching { pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString() }.getOrDefault(pkg)
    }
}
