/*
 * Reads the module's rescue record and current mode from device-protected storage, decides whether
 * a rescue notice is still owed, and runs root shell commands to restore the module or pack
 * diagnostics. ModuleRescueInfo does the parsing and builds the script text; this object only does
 * the IO, the preference bookkeeping and the process handling. A caller takes the record from
 * pending, shows it, then hands it to markSeen so the same epoch is not prompted again. restore
 * and pullFull block the calling thread while the root command runs.
 */
package com.syvofen.galvolia.inject

import android.content.Context
import android.content.SharedPreferences
import com.syvofen.galvolia.L
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * 模块“自愈”状态的读取 / 展示辅助（ROOT 操作由本对象自己完成）。
 *
 *   - 自愈记录位于设备保护存储区 files/module-diag 下
 *   - 两个只读读：RESCUE.txt（上一轮自愈原因）+ status / state.txt（当前模式）
 *   - 拉取诊断包一律用 tar
 */
object ModuleRescue {

    /**
     * The device-protected context keeps these files readable before the user first unlocks after
     * boot.
     */
    fun deDir(ctx: Context): File =
        File(ctx.createDeviceProtectedStorageContext().filesDir, "module-diag")

    /**
     * A missing path, a path that is not a regular file and any read failure all give null, which
     * the parsers treat as absent.
     */
    private fun read(f: File): String? =
        runCatching { if (f.isFile) f.readText() else null }.getOrNull()

    fun rescue(ctx: Context): ModuleRescueInfo.Rescue? =
        ModuleRescueInfo.parseRescue(read(File(deDir(ctx), "RESCUE.txt")))

    /** 当前生效模式：优先 status，回落 state.txt。 */
    fun mode(ctx: Context): String =
        ModuleRescueInfo.currentMode(ShmSink.status(), read(File(deDir(ctx), "state.txt")))

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("module_rescue", Context.MODE_PRIVATE)

    /**
     * “模块已自愈”提示的判定：有未提示过的新自愈，且当前非 normal → 记一行待提示原因。
     * 返回要提示的自愈记录（无需提示返回 null）；调用方负责展示并 [markSeen]。
     */
    fun pending(ctx: Context): ModuleRescueInfo.Rescue? = runCatching {
        // The return here leaves pending itself, and any exception thrown below also ends as null.
        val r = rescue(ctx) ?: return null
        val mode = mode(ctx)
        // A missing preference reads as 0, so on first run any record with a positive epoch counts
        // as new.
        val seen = prefs(ctx).getLong("seen_epoch", 0L)
        if (!ModuleRescueInfo.shouldPrompt(r, seen, mode)) return null
        L.w("MicMask 模块自救：${r.time} 上次开机没完成，模块已降为 ${r.mode}" +
            "（原因猜测 ${r.reason}，管理器 ${r.manager}，快照 ${r.incident.ifEmpty { "-" }}）；当前状态 $mode")
        r
    }.getOrNull()

    fun markSeen(ctx: Context, r: ModuleRescueInfo.Rescue?) {
        // A null record is ignored; storing its epoch makes shouldPrompt reject this record and
        // any with an equal or older epoch.
        if (r != null) prefs(ctx).edit().putLong("seen_epoch", r.epoch).apply()
    }

    /** 执行 ROOT 命令，返回合并输出；带超时，异常吞掉并以 ERR 文本返回。 */
    private fun su(cmd: String, timeoutSec: Long = 15L): String = runCatching {
        // Stderr is merged into stdout, so shell errors appear in the returned text that
        // parseRestore scans.
        val p = ProcessBuilder("su", "-c", cmd).redirectErrorStream(true).start()
        val sb = StringBuilder()
        // Output is drained on its own thread so the command cannot stall on a full pipe while
        // waitFor waits; join gives the reader one more second after exit or destroy.
        val t = Thread { runCatching { sb.append(p.inputStream.bufferedReader().readText()) } }
        t.start()
        if (!p.waitFor(timeoutSec, TimeUnit.SECONDS)) p.destroy()
        t.join(1000)
        sb.toString().trim()
    }.getOrElse { "ERR ${it.javaClass.simpleName}: ${it.message}" }

    /** 执行对应恢复脚本；返回 (恢复后模式, 原始输出)。失败模式 null。 */
    fun restore(kind: ModuleRescueInfo.Kind): Pair<String?, String> {
        // parseRestore needs the MM_OK marker, so a timeout, an ERR text or MM_NOMOD all give a
        // null mode.
        val out = su(ModuleRescueInfo.restoreScript(kind))
        val mode = ModuleRescueInfo.parseRestore(out)
        L.i("MicMask 模块自救：恢复 $kind → ${mode ?: "失败"}（${out.replace('\n',' ').take(200)}）")
        return mode to out
    }

    /** 拉取模块诊断目录及管理器日志为一包 tar.gz（ROOT）；超过 maxBytes 的部分截断。 */
    fun pullFull(out: File, maxBytes: Long = 16L * 1024 * 1024): File? = runCatching {
        val cmd = ModuleRescueInfo.PULL_SCRIPT
        // Stderr is not merged here, so only the archive bytes reach the file.
        val p = ProcessBuilder("su", "-c", cmd).start()
        var written = 0L
        val t = Thread {
            runCatching {
                p.inputStream.use { input ->
                    out.outputStream().use { os ->
                        val b = ByteArray(64 * 1024)
                        while (true) {
                            // Reading stops before any chunk that would pass maxBytes, so the file
                            // never exceeds it and a cut archive may end mid-stream.
                            val n = input.read(b); if (n < 0 || written + n > maxBytes) break
                            os.write(b, 0, n); written += n
                        }
                    }
                }
            }
        }
        t.start(); if (!p.waitFor(20, TimeUnit.SECONDS)) p.destroy(); t.join(2000)
        // An empty result, for example when the script exits because no listed directory exists,
        // deletes the file and returns null.
        if (written > 0) out else { out.delete(); null }
    }.getOrNull()
}
