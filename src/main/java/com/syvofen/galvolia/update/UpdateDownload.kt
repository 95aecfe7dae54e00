/*
 * Downloads the release asset into cacheDir/updates and tries sources in order until one finishes,
 * then hands the file to Updater.done. The foreground service starts before the loop. Each source
 * reports progress into Updater._state and the notification. If every source throws, the service
 * and progress notification are stopped, then Fail and a failure notification carry the last
 * error.
 */
package com.syvofen.galvolia.update

import android.content.Context
import com.syvofen.galvolia.L
import com.syvofen.galvolia.member.MemberApi
import com.syvofen.galvolia.tr
import com.syvofen.galvolia.update.Updater.State
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/** 按 plan 给出的顺序逐个来源下载，某处失败即切下一处；代理模式只试一次。
 *  进度与结果写进 Updater._state。 */
internal class UpdateDownload(
    private val app: Context,
    private val asset: Updater.Asset,
    private val r: Updater.Release,
) {
    internal suspend fun run(scope: CoroutineScope) {
        val dir = File(app.cacheDir, "updates").apply { mkdirs() }
        // Deletes everything except this asset's file and its .part sibling.
        dir.listFiles()?.forEach { if (it.name != asset.name && it.name != asset.name + ".part") it.delete() }
        val apk = File(dir, asset.name)
        // A cached file of exactly the known positive size skips downloading. A size of 0 or less
        // always downloads.
        if (asset.size > 0 && apk.length() == asset.size) { Updater.done(app, r, apk); return }
        Updater.noteText = Triple("", 0L, asset.size); Updater.noteBps = 0.0
        Updater._state.value = State.Downloading(r, 0L, asset.size, tr("测速中…"), 0.0)
        UpdateService.start(app)          // 启动前台下载服务
        var err = tr("下载失败")
        // In member mode the loop runs once with a null source, which mirrorUrl and nameOf
        // receive.
        for (m in if (MemberApi.enabled) listOf<String?>(null) else Updater.plan(app, asset.url)) {
            scope.ensureActive()
            val nm = Updater.nameOf(m)
            try {
                val url = Updater.mirrorUrl(m, asset.url)
                Updater.fetchTo(url, apk, asset.size) { done, total, bps ->
                    Updater._state.value = State.Downloading(r, done, total, nm, bps)
                    Updater.progressNote(app, r.tag, done, total, nm)
                }
                L.i("更新：从 $nm 下载完成 ${apk.length()} 字节"); Updater.done(app, r, apk); return
            } catch (e: CancellationException) {
                throw e
            }      // 协程取消必须上抛
            catch (e: Exception) { err = "$nm：${e.message}"; L.w("更新：$err，换下一个") }
        }
        // Reached only when every source threw, so err holds the last source's message.
        UpdateService.stop(app); Updater.cancelNote(app)
        Updater._state.value = State.Fail(err)
        Updater.failNote(app, r.tag, err)
    }
}
