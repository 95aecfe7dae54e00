/*
 * Checks for an update, then publishes Latest, Newer or Fail to Updater._state and sets
 * Updater.forced. A found release may also raise Updater.dialog.
 */
package com.syvofen.galvolia.update

import android.content.Context
import com.syvofen.galvolia.BuildConfig
import com.syvofen.galvolia.L
import com.syvofen.galvolia.member.MemberApi
import com.syvofen.galvolia.tr
import com.syvofen.galvolia.update.Updater.State

/** 检查是否有更新：代理模式取后端版本，否则取公开发布。silent=启动自检，静默时仅强制更新或开了自动检查且未跳过的版本才弹。 */
internal class UpdateCheck(private val ctx: Context, private val silent: Boolean) {
    internal suspend fun run() {
        Updater._state.value = try {
            val app = ctx.applicationContext
            // Member mode fetches the member release. Otherwise the public release is fetched and
            // its tag is compared against the installed version.
            val r = if (MemberApi.enabled) Updater.fetchMemberRelease(app) else Updater.fetchRelease(app)
            // 代理模式无论远端 tag 与本机版本大小如何，都触发安装/覆盖流程
            if (r == null || (!MemberApi.enabled && !Updater.isNewer(r.tag, BuildConfig.VERSION_NAME))) {
                Updater.forced.value = null
                State.Latest(r?.tag ?: BuildConfig.VERSION_NAME)
            }
            else {
                val forced = r.forces()
                L.i("更新：发现 ${r.tag}" + if (forced) "（强制）" else "")
                // 强制更新：无视静默、跳过与自动检查开关，总是弹
                Updater.forced.value = if (forced) r else null
                // && binds tighter than ||. A manual check always shows the dialog. A silent one
                // shows it only when forced, or when auto-check is on and this tag is not the
                // skipped one.
                if (!silent || forced || Updater.autoCheck(ctx) && Updater.skipped(ctx) != r.tag) Updater.dialog.value = true
                State.Newer(r)
            }
        } catch (e: Exception) {
            // Any exception becomes Fail, with fallback text when the message is null.
            L.w("更新：检查失败 ${e.message}"); State.Fail(e.message ?: tr("检查失败"))
        }
    }

}
