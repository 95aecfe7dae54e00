/*
 * Holds the pure parsing and script building for the rescue state. It turns key=value text from
 * RESCUE.txt and from the status and state sources into a Rescue record and a mode string, and it
 * assembles the shell scripts for restore and for the diagnostic pull. Restore scripts end by
 * printing MM_OK mode=..., which parseRestore picks out, so the two must change together.
 */
package com.syvofen.galvolia.inject

/**
 * 模块“自愈”状态的解析（纯逻辑，不做 IO）。
 *
 * RESCUE.txt 为 key=value 文本：
 *   time / epoch / mode(soft|hard) / reason / manager / incident
 * 当前模式取自 status，回落 state.txt。
 */
object ModuleRescueInfo {

    /**
     * A missing or non-numeric epoch parses as 0, and with the default seen value of 0 it is never
     * prompted.
     */
    data class Rescue(
        val time: String,
        val epoch: Long,
        val mode: String,      // soft | hard
        val reason: String,
        val manager: String,
        val incident: String,
    )

    /**
     * PRIV clears skip_mount, ZYG brings back the zygisk directory, and ALL does both.
     */
    enum class Kind { PRIV, ZYG, ALL }

    // 模块目录与诊断目录
    const val MOD_DIR = "/data/adb/modules/micmask_privapp"
    const val DIAG_DIR = "/data/adb/micmask/diag"
    /** 打包 /data/adb 下现存的诊断与管理器日志目录，tar.gz 输出到 stdout。 */
    const val PULL_SCRIPT =
        "cd /data/adb 2>/dev/null || exit 1; L=''; " +
        "for p in micmask/diag ksu/log ap/log; do [ -e \$p ] && L=\"\$L \$p\"; done; " +
        "[ -n \"\$L\" ] || exit 1; tar -czf - \$L 2>/dev/null"

    /** 解析 key=value 文本（跳过不含 = 或以 = 开头的行，取首个 = 分割）。 */
    fun kv(text: String): Map<String, String> =
        text.lineSequence()
            .mapNotNull {
                // eq <= 0 drops lines with no = and lines with an empty key; "a=b=c" gives a to
                // "b=c", and for duplicate keys the last line wins through toMap.
                val eq = it.indexOf('=')
                if (eq <= 0) null else it.substring(0, eq).trim() to it.substring(eq + 1).trim()
            }
            .toMap()

    /** 解析 RESCUE.txt；文本为空/无有效 mode → null。 */
    fun parseRescue(text: String?): Rescue? {
        if (text.isNullOrBlank()) return null
        val m = kv(text)
        val mode = m["mode"] ?: ""
        // Any other mode, including a missing one or mode=normal, means there is no rescue record.
        if (mode != "soft" && mode != "hard") return null
        return Rescue(
            time = m["time"] ?: "",
            epoch = m["epoch"]?.toLongOrNull() ?: 0L,
            mode = mode,
            reason = m["reason"].orEmpty().ifEmpty { "unknown" },
            manager = m["manager"] ?: "",
            incident = m["incident"] ?: "",
        )
    }

    /** 当前模式：优先 status，回落 state.txt；都缺失返回空串。 */
    fun currentMode(status: String?, stateTxt: String?): String =
        kv(status ?: "")["mode"]?.ifEmpty { null }
            ?: kv(stateTxt ?: "")["mode"]
            ?: ""

    /** 是否应提示“模块已自愈”：有未提示过的新自愈，且当前非 normal（仍在降级/待切回）。 */
    fun shouldPrompt(r: Rescue?, seenEpoch: Long, mode: String): Boolean =
        r != null && r.epoch > seenEpoch &&
            (mode != "normal" && mode.isNotEmpty())

    /** 给目标等级生成恢复脚本（su -c 执行）。 */
    fun restoreScript(kind: Kind): String = buildString {
        // 共通：去总闸 + 重算 mode（按剩余标记）+ 归零 fail 计数
        append("M=$MOD_DIR; S=$DIAG_DIR/state; ")
        // A missing module directory prints MM_NOMOD and exits 0, which parseRestore maps to null.
        append("[ -d \$M ] || { echo MM_NOMOD; exit 0; }; rm -f \$M/disable; ")
        if (kind == Kind.PRIV || kind == Kind.ALL) append("rm -f \$M/skip_mount; ")
        if (kind == Kind.ZYG || kind == Kind.ALL) {
            // The move happens only when zygisk does not already exist, so zygisk.off is never
            // moved inside an existing directory.
            append("if [ -d \$M/zygisk.off ] && [ ! -d \$M/zygisk ]; then mv \$M/zygisk.off \$M/zygisk; fi; ")
        }
        // The mode is recomputed from the markers that remain, so PRIV alone, with zygisk.off
        // still present, yields partial.
        append("if [ ! -f \$M/skip_mount ] && [ ! -d \$M/zygisk.off ]; then m=normal; else m=partial; fi; ")
        // The state file is edited only if it exists; only lines that start with mode= or fail=
        // are rewritten.
        append("if [ -f \$S ]; then sed -i \"s/^mode=.*/mode=\$m/; s/^fail=.*/fail=0/\" \$S; fi; ")
        append("echo MM_OK mode=\$m")
    }

    /** 从恢复脚本输出中抽出 MM_OK 的新模式；失败返回 null。 */
    fun parseRestore(out: String): String? =
        Regex("""MM_OK mode=(\w+)""").find(out)?.groupValues?.get(1)
}
