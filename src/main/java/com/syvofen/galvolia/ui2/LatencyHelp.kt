/*
 * Builds a dialog that explains what makes voice-conversion latency high, runs a check of this
 * device and shows the results with one-tap remedies. LatencyHelpDialog is drawn only while
 * LatencyHelpUi.show is true. It fetches a LatencySnapshot and LatencyReport on the IO dispatcher
 * and renders the report's verdict, its findings and its tips through the private text helpers
 * above it. The report decides what appears, and the helpers only turn enum values and snapshot
 * fields into display strings. Every close path goes through closeLatencyHelp, which hides the
 * dialog, resets the second page and fires the one-shot close callback.
 */
package com.syvofen.galvolia.ui2

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvofen.galvolia.L
import com.syvofen.galvolia.LatFinding
import com.syvofen.galvolia.LatItem
import com.syvofen.galvolia.LatLevel
import com.syvofen.galvolia.LatOutput
import com.syvofen.galvolia.LatReason
import com.syvofen.galvolia.LatTip
import com.syvofen.galvolia.LatVerdict
import com.syvofen.galvolia.LatencyReport
import com.syvofen.galvolia.LatencySnapshot
import com.syvofen.galvolia.MainViewModel
import com.syvofen.galvolia.UiState
import com.syvofen.galvolia.inject.MicInjector
import com.syvofen.galvolia.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.window.WindowDialog

/**
 * Maps a tier setting to its label. Only 1, 2 and 3 have names, so 0, a negative value or anything
 * above 3 shows as the automatic tier.
 */
private fun tierLabel(t: Int): String = when (t) {
    1 -> tr("标准 0.3s")
    2 -> tr("省电 0.5s")
    3 -> tr("高级 0.25s")
    else -> tr("自动")
}

@Composable
private fun levelText(level: LatLevel): Pair<String, Color> = when (level) {
    LatLevel.OK -> tr("正常") to Color(0xFF2E9E5B)
    LatLevel.WARN -> tr("注意") to Color(0xFFD08A00)
    LatLevel.BAD -> tr("影响大") to Color(0xFFE5484D)
    LatLevel.NA -> tr("读不到") to MiuixTheme.colorScheme.onSurfaceVariantSummary
}

private fun itemName(i: LatItem) = when (i) {
    LatItem.CHIP -> tr("芯片")
    LatItem.THERMAL -> tr("温度")
    LatItem.POWER -> tr("电量与省电")
    LatItem.MEMORY -> tr("内存")
    LatItem.CPU -> tr("CPU")
    LatItem.RUNTIME -> tr("运行状态")
    LatItem.OUTPUT -> tr("输出设备")
    LatItem.BACKGROUND -> tr("前后台对比")
}

/**
 * Turns a thermal status code into a severity word. Codes 0 to 4 have their own words, and every
 * other value, such as 5 or 6, falls through to the most severe word. Negative codes never get
 * here, because conclusion filters them out first.
 */
private fun thermalName(t: Int): String = when (t) {
    0 -> tr("无"); 1 -> tr("轻微"); 2 -> tr("中等"); 3 -> tr("严重")
    4 -> tr("紧急"); else -> tr("极限")
}

/**
 * Builds the one-line explanation under each finding. The finding's item picks the branch, and for
 * most items the first entry of f.reasons picks the wording. Snapshot fields that are null are
 * left out or shown as 0.
 */
private fun conclusion(f: LatFinding, s: LatencySnapshot): String {
    // Names the chip by socModel alone when it is known. Otherwise it uses hardware and board,
    // with blanks dropped and duplicates merged. For example, a null socModel with hardware "abc"
    // and board "abc" gives "abc", and with nothing usable it gives "?".
    val chip = listOfNotNull(s.socModel, s.hardware.takeIf { s.socModel == null }, s.board.takeIf { s.socModel == null })
        .filter { it.isNotBlank() }.distinct().joinToString(" / ").ifEmpty { "?" }
    return when (f.item) {
        LatItem.CHIP -> when (f.reasons.first()) {
            LatReason.CHIP_HIGH -> tr("{0}：骁龙 8 Gen 3 及以上", chip)
            LatReason.CHIP_LOWER -> tr("{0}：低于骁龙 8 Gen 3 档次", chip)
            LatReason.CHIP_OTHER -> tr("{0}：天玑等处理器，延迟可能更高", chip)
            LatReason.CHIP_UNKNOWN_OK -> tr("{0}：型号未识别，按实时率看算力够用", chip)
            LatReason.CHIP_UNKNOWN_SLOW -> tr("{0}：型号未识别，实时率偏高", chip)
            else -> tr("{0}：型号未识别，变声时再按实时率判断", chip)
        }
        LatItem.THERMAL -> {
            val parts = buildList {
                // The status is shown only when it is 0 or higher, so a negative value is treated
                // as unreadable.
                s.thermalStatus?.takeIf { it >= 0 }?.let { add(tr("温控 {0}", thermalName(it))) }
                s.thermalHeadroom?.let { add(tr("温控余量 {0}", "%.2f".format(it))) }
                s.cpuTempC?.let { add(tr("CPU {0}°C", "%.0f".format(it))) }
                s.batteryTempC?.let { add(tr("电池 {0}°C", "%.0f".format(it))) }
                // freqCapRatio is a fraction, and the integer cast truncates it, so 0.756 is shown
                // as 75%.
                s.freqCapRatio?.let { add(tr("大核频率上限 {0}%", (it * 100).toInt())) }
            }
            // With no readable temperature field the item says so. Otherwise the throttling suffix
            // is added only when the first reason is THERMAL_HOT.
            if (parts.isEmpty()) tr("读不到温度")
            else parts.joinToString(" · ") +
                if (f.reasons.first() == LatReason.THERMAL_HOT) tr("，可能在降频") else ""
        }
        LatItem.POWER -> {
            val parts = mutableListOf<String>()
            // The charging note is added only when charging is exactly true, so both null and
            // false leave it off.
            s.batteryPct?.let { parts += tr("电量 {0}%", it) + if (s.charging == true) tr(" · 充电中") else "" }
            // All power reasons are joined into one element with a full-width comma, and that
            // element is then joined with the battery part by " · ".
            parts += f.reasons.map {
                when (it) {
                    LatReason.POWER_SAVE -> tr("省电模式开着")
                    LatReason.BATTERY_LOW -> tr("电量低")
                    LatReason.BATTERY_OPT_ON -> tr("受电池优化限制")
                    else -> tr("正常")
                }
            }.joinToString("，")
            parts.joinToString(" · ")
        }
        LatItem.MEMORY -> {
            // Both memory totals must be present. The per-process PSS figure is optional and is
            // appended only when it is known.
            if (s.availMemMb == null || s.totalMemMb == null) {
                tr("读不到内存")
            } else {
                tr("可用 {0} / {1} MB", s.availMemMb, s.totalMemMb) +
                    (s.procPssMb?.let { tr(" · 本 App {0} MB", it) } ?: "") +
                    if (f.reasons.first() == LatReason.MEM_LOW) tr("，后台占用多") else ""
            }
        }
        LatItem.CPU -> when (f.reasons.first()) {
            // CPU_PROC_ONLY means only this process's usage could be read. If that value is also
            // null, the text falls back to saying CPU usage is unreadable.
            LatReason.CPU_PROC_ONLY ->
                s.procCpuPct?.let { tr("本 App {0}%；系统整体占用读不到", "%.0f".format(it)) } ?: tr("读不到 CPU 占用")
            LatReason.CPU_BUSY -> tr("系统 {0}%，有其他应用在抢 CPU", "%.0f".format(s.sysCpuPct ?: 0f))
            else -> tr("系统 {0}%", "%.0f".format(s.sysCpuPct ?: 0f))
        }
        // This item counts as not running unless the snapshot is live and has a real-time factor.
        // A null latencyMs is printed as 0, and the backend name is appended only when it is
        // non-empty.
        LatItem.RUNTIME ->
            if (!s.live || s.rtf == null) tr("未在 AI 变声")
            else tr("{0} · 块长 {1} ms · 延迟约 {2} ms", tierLabel(s.tierSetting), s.blockMs, s.latencyMs ?: 0L) +
                (if (s.backend.isNotEmpty()) " · ${s.backend}" else "")
        // The two Bluetooth reasons take priority over s.output. The device type is named only
        // when neither reason is the first one.
        LatItem.OUTPUT -> when (f.reasons.first()) {
            LatReason.OUT_BT_SCO -> tr("蓝牙耳机（通话模式），额外延迟较大")
            LatReason.OUT_BT -> tr("蓝牙耳机，本身多约 100–300 ms")
            else -> when (s.output) {
                LatOutput.WIRED -> tr("有线耳机"); LatOutput.USB -> tr("USB 耳机")
                LatOutput.SPEAKER -> tr("扬声器"); else -> tr("读不到")
            }
        }
        // Compares the last foreground and background latency samples, printing 0 for a side with
        // no sample. The slow-down suffix is added only for BG_WORSE.
        LatItem.BACKGROUND -> when (f.reasons.first()) {
            LatReason.BG_NO_DATA -> tr("还没有切到其他应用后的数据")
            else -> {
                tr("在 MicMask 内：{0} ms / 切到其他应用后：{1} ms", s.fg?.latencyMs ?: 0L, s.bg?.latencyMs ?: 0L) +
                    if (f.reasons.first() == LatReason.BG_WORSE) tr("，切走后明显变慢") else ""
            }
        }
    }
}

/**
 * The real-time factor is printed with two decimals, or as an empty string when it is null.
 * COMPUTE_BOUND mentions recent dropped blocks only when there was at least one.
 */
private fun verdictText(r: LatencyReport, s: LatencySnapshot): String {
    val rtf = s.rtf?.let { "%.2f".format(it) } ?: ""
    return when (r.verdict) {
        LatVerdict.NO_DATA -> tr("开始 AI 变声后再检测，可看到实时率和延迟。")
        LatVerdict.BUFFER_BOUND -> tr("实时率 {0}：算力够用，延迟主要来自块长和缓冲。", rtf)
        LatVerdict.MARGINAL -> tr("实时率 {0}：算力余量不多。", rtf)
        LatVerdict.COMPUTE_BOUND -> if (s.recentDrops > 0)
            tr("实时率 {0}，最近丢块 {1}：本机已到极限，调快档位没用。", rtf, s.recentDrops)
        else tr("实时率 {0}：本机已到极限，调快档位没用。", rtf)
    }
}

private fun tipText(t: LatTip, s: LatencySnapshot): String = when (t) {
    // Fills the throttled-app advice with the app label, drop percentage, big-core MHz and
    // frequency percentage from slowApp. A generic sentence is used when no app was identified.
    LatTip.APP_THROTTLED -> s.slowApp?.let {
        tr(
            "{0} 在前台录音时变声跟不上（最近一次丢块 {1}%，大核约 {2} MHz，只有峰值的 {3}%），像是系统给这个应用限了频。建议：调度方式改「自动」、积压处理选「3 块」，并在系统设置里打开性能模式；说完多按 1–2 秒再松手",
            MicInjector.appLabel(it.pkg), it.dropPct, it.bigMhz, it.freqPct
        )
    } ?: tr("某个应用在前台录音时被系统限频，变声跟不上")
    LatTip.THROTTLED -> tr("手机发热降频：建议先降温、关掉后台不用的应用，再看延迟")
    LatTip.FASTER_TIER -> tr("换更快档位：算力有余，块长越短延迟越低")
    LatTip.CHIP_UPGRADE -> tr("延迟偏高主要受芯片性能限制，最有效的办法是换性能更强的手机（实测骁龙 8 Gen 3 及以上可在 1000 ms 以内）")
    LatTip.POWER_SAVE_OFF -> tr("关闭省电模式")
    LatTip.COOL_DOWN -> tr("降温：摘手机壳、别边充边玩、远离热源")
    LatTip.CHARGE -> tr("插上充电器")
    LatTip.CLEAR_BG -> tr("清理后台不用的应用")
    LatTip.BG_LOCK_RECENTS -> tr("在最近任务里锁定 MicMask")
    LatTip.BATTERY_OPT -> tr("关闭 MicMask 的电池优化")
    LatTip.BG_FLOAT -> tr("开着悬浮窗，系统不易压低 MicMask")
    LatTip.BG_GAME_QUALITY -> tr("游戏降低画质和帧率")
    LatTip.LIGHT_VOICE -> tr("换轻量音色，或关掉检索和降噪")
    LatTip.WIRED -> tr("换有线耳机")
}

/**
 * Clears onClosed before invoking it, so the callback runs at most once, even if closing happens
 * again from inside the callback. Resetting educated means the dialog reopens on its first page.
 */
private fun closeLatencyHelp(show: MutableState<Boolean>, educated: MutableState<Boolean>) {
    show.value = false
    educated.value = false
    LatencyHelpUi.onClosed?.let { cb -> LatencyHelpUi.onClosed = null; cb() }
}

private fun openBatterySaverSettings(context: Context) {
    // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an Activity. Any
    // failure, such as no app handling this settings action, is silently ignored.
    try { context.startActivity(Intent("android.settings.BATTERY_SAVER_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Throwable) {}
}

private fun requestBatteryWhitelist(model: MainViewModel, refresh: MutableIntState) {
    // Bumping the counter when the whitelist request completes re-runs the LaunchedEffect in
    // LatencyHelpDialog, so the report reflects the new battery-optimisation state.
    model.addBatteryWhitelist { refresh.intValue++ }
}

/** 先说明延迟的常见因素，再给本机检测结果和可一键处理的建议 */
@Composable
fun LatencyHelpDialog(model: MainViewModel, state: UiState) {
    val show = LatencyHelpUi.show
    // Returning early drops every remember slot below, so each time the dialog reopens it starts
    // with a fresh check and on the first page. It also means WindowDialog can always be passed
    // show = true.
    if (!show.value) return
    val context = LocalContext.current
    val sub = MiuixTheme.colorScheme.onSurfaceVariantSummary
    val refresh = remember { mutableIntStateOf(0) }
    val result = remember { mutableStateOf<Pair<LatencySnapshot, LatencyReport>?>(null) }
    val educated = remember { mutableStateOf(false) }
    // The effect is keyed on the refresh counter, so every increment starts a new check. Setting
    // the result to null first brings back the "checking" text and hides the re-check link until
    // the fetch finishes.
    LaunchedEffect(refresh.intValue) {
        result.value = null
        result.value = withContext(Dispatchers.IO) { fetchLatency(model) }
    }
    WindowDialog(
        show = true,
        title = if (educated.value) tr("还是觉得高") else tr("延迟太高？"),
        onDismissRequest = { closeLatencyHelp(show, educated) }
    ) {
        // The second page explains that latency only affects conversational timing. Its confirm
        // button turns off the numeric latency display and closes the dialog.
        if (educated.value) {
            Text(tr("延迟只影响说话衔接，不影响对方听到的音质；开黑、语音聊天等大部分场景不必在意。"), fontSize = 14.sp)
            Text(tr("确认后状态行改为显示「流畅 / 偏慢」，长按可看数字；在 AI 高级设置「显示延迟数值」里可恢复。"),
                modifier = Modifier.padding(top = 8.dp), color = sub, fontSize = 13.sp)
            TextButton(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                text = tr("改为显示流畅 / 偏慢"),
                colors = ButtonDefaults.textButtonColorsPrimary(),
                onClick = {
                    model.setShowLatNum(false)
                    closeLatencyHelp(show, educated)
                }
            )
            TextButton(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                text = tr("返回"),
                onClick = { educated.value = false }
            )
        } else {
        // The explanation and results scroll inside a height capped at 520 dp. The buttons after
        // the Column sit outside it, so they stay visible.
        Column(
            modifier = Modifier.fillMaxWidth().heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                tr("AI 变声完全在手机本地运行，不上传云端，所以很吃性能，建议用旗舰机。"),
                fontSize = 14.sp
            )

            Text(tr("常见因素"), modifier = Modifier.padding(top = 8.dp), fontWeight = FontWeight.SemiBold)
            listOf(
                tr("芯片：影响最大，决定能跑多快"),
                tr("系统调度：系统分给 MicMask 的 CPU 时间"),
                tr("电量与省电：省电模式、低电量会限速"),
                tr("温度：发热后降频"),
                tr("后台占用：其他应用占内存和 CPU"),
                tr("切到其他应用：系统会降低 MicMask 的优先级，游戏还会抢 CPU / GPU，延迟通常更高"),
                tr("蓝牙耳机：蓝牙本身多约 100–300 ms")
            ).forEach { Text("· $it", color = sub, fontSize = 13.sp) }

            Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(tr("本机检测"), modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                // The re-check link appears only once a result exists, which prevents overlapping
                // fetches from repeated taps.
                if (result.value != null) {
                    Text(
                        tr("重新检测"),
                        modifier = Modifier.clickable { refresh.intValue++ }.padding(4.dp),
                        color = MiuixTheme.colorScheme.primary,
                        fontSize = 13.sp
                    )
                }
            }
            val r = result.value
            if (r == null) {
                Text(tr("检测中…"), color = sub, fontSize = 13.sp)
            } else {
                val (snap, rep) = r
                Text(verdictText(rep, snap), fontSize = 13.sp, fontWeight = FontWeight.Medium)
                // Each finding shows its item name and a coloured level on one row, with the
                // conclusion text below it.
                rep.findings.forEach { f ->
                    val (label, color) = levelText(f.level)
                    Row(modifier = Modifier.fillMaxWidth().padding(top = 2.dp), verticalAlignment = Alignment.Top) {
                        Text(itemName(f.item), modifier = Modifier.weight(1f), fontSize = 13.sp)
                        Text(label, color = color, fontSize = 13.sp)
                    }
                    Text(conclusion(f, snap), color = sub, fontSize = 12.sp)
                }
                if (rep.tips.isNotEmpty()) {
                    Text(tr("建议"), modifier = Modifier.padding(top = 8.dp), fontWeight = FontWeight.SemiBold)
                    rep.tips.forEachIndexed { i, tip ->
                        Text("${i + 1}. ${tipText(tip, snap)}", fontSize = 13.sp)
                        when (tip) {
                            // The button is hidden when scheduling mode is already 0 and backlog
                            // is already 2. Tapping it applies both values and starts a fresh
                            // check, leaving the dialog open.
                            LatTip.APP_THROTTLED -> if (!(model.aiSchedMode() == 0 && model.aiBacklog() == 2)) {
                                TextButton(
                                    modifier = Modifier.fillMaxWidth(),
                                    text = tr("调度改自动、积压 3 块"),
                                    onClick = {
                                        L.i("延迟自检：限频应用一键 → 调度自动、积压 3 块")
                                        model.setAiSchedMode(0)
                                        model.setAiBacklog(2)
                                        refresh.intValue++
                                    }
                                )
                            }
                            // Shown only when the report supplies a tier, which is 0 or higher.
                            // Tapping it applies and commits that tier, then closes the dialog.
                            LatTip.FASTER_TIER -> if (rep.fasterTier >= 0) TextButton(
                                modifier = Modifier.fillMaxWidth(),
                                text = tr("改用 {0}", tierLabel(rep.fasterTier)),
                                onClick = {
                                    L.i("延迟自检：一键换档 → ${rep.fasterTier}")
                                    model.setAiTune(rep.fasterTier)
                                    model.commitAiTune()
                                    closeLatencyHelp(show, educated)
                                }
                            )
                            LatTip.POWER_SAVE_OFF -> TextButton(
                                modifier = Modifier.fillMaxWidth(),
                                text = tr("省电设置"),
                                onClick = { openBatterySaverSettings(context) }
                            )
                            // Shown only when the snapshot says optimisation is definitely not
                            // ignored. A null value hides the button as well.
                            LatTip.BATTERY_OPT -> if (snap.ignoringBatteryOpt == false) {
                                TextButton(
                                    modifier = Modifier.fillMaxWidth(),
                                    text = tr("电池优化设置"),
                                    onClick = { requestBatteryWhitelist(model, refresh) }
                                )
                            }
                            else -> {}
                        }
                    }
                }
            }
        }
            // 只在显示延迟数值时提供「还是觉得高」
            if (state.showLatNum) {
                // Leads to the second page, which exists to switch off the numeric display, so it
                // is offered only while numbers are being shown.
                TextButton(
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    text = tr("还是觉得高"),
                    onClick = { educated.value = true }
                )
            }
            TextButton(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                text = tr("关闭"),
                onClick = { closeLatencyHelp(show, educated) },
                colors = ButtonDefaults.textButtonColorsPrimary()
            )
        }
    }
}
