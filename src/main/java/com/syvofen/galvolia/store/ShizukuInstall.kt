/*
 * Copies the Shizuku installer bundled in assets into the app cache, then opens the system install
 * screen for that file. The copy runs on the IO dispatcher and goes through writeAtomic, which
 * supplies the target file that is actually written.
 */
package com.syvofen.galvolia.store

import android.content.Context
import androidx.compose.runtime.MutableState
import com.syvofen.galvolia.L
import com.syvofen.galvolia.update.apkInstallIntent
import com.syvofen.galvolia.writeAtomic
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 把 assets 内置的 Shizuku 安装包复制到缓存后拉起系统安装界面，结束时清除准备中状态。 */
internal suspend fun installShizukuApk(
    context: Context,
    preparing: MutableState<Boolean>,
) {
    try {
        // The file is built on IO and returned, so the activity launch below runs back on the
        // caller's context.
        val apk = withContext(Dispatchers.IO) {
            File(context.cacheDir, "bundled_installer/shizuku.apk").also { file ->
                writeAtomic(file) { target ->
                    context.assets.open("shizuku.apk").use { input ->
                        FileOutputStream(target).use { output -> input.copyTo(output) }
                    }
                }
            }
        }
        context.startActivity(apkInstallIntent(context, apk))
    } catch (cancelled: CancellationException) {
        // Rethrown so that coroutine cancellation propagates and is not logged as an install
        // failure.
        throw cancelled
    } catch (error: Exception) {
        // Any other failure, such as a missing asset, a copy error or an unhandled intent, is only
        // logged and not thrown.
        L.e("无法打开 Shizuku 安装包", error)
    } finally {
        // Runs on success, failure and cancellation alike, so the preparing flag never stays set.
        preparing.value = false
    }
}
