/*
 * Reads this device for the latency self-check: chip, thermal state, battery and power saving,
 * memory, CPU load, the output route, and the live side's last measurements from MainViewModel.
 * Every reading that the system refuses is left null, so the report shows it as unreadable.
 * fetchLatency blocks for about 200 ms (CPU sampling); LatencyHelpDialog calls it on the IO dispatcher.
 */
package com.syvofen.galvolia.ui2

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Build
import android.os.Debug
import android.os.PowerManager
import androidx.compose.runtime.mutableStateOf
import com.syvofen.galvolia.LatOutput
import com.syvofen.galvolia.LatencyReport
import com.syvofen.galvolia.LatencySnapshot
import com.syvofen.galvolia.MainViewModel
import com.syvofen.galvolia.inject.MicInjector
import java.io.File

/** 延迟说明弹窗的开关；onClosed 在弹窗关闭时调用一次。 */
object LatencyHelpUi {
    val show = mutableStateOf(false)
    var onClosed: (() -> Unit)? = null
}

/**
 * Builds one LatencySnapshot and returns it paired with the LatencyReport that LatencyReport.of
 * derives from that same snapshot, so the pair always describes a single moment.
 */
fun fetchLatency(model: MainViewModel): Pair<LatencySnapshot, LatencyReport> {
    val ctx: Context = model.getApplication()
    val pm = ctx.getSystemService(PowerManager::class.java)
    val am = ctx.getSystemService(ActivityManager::class.java)
    // Registering with a null receiver only returns the sticky ACTION_BATTERY_CHANGED intent;
    // nothing stays registered, and the result can be null.
    val battery = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    // -1 marks a missing extra. batteryPct later requires level >= 0 and scale > 0, so level 45
    // with scale 50 gives 45 * 100 / 50 = 90.
    val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
    val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
    val plugged = battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1
    // The extra is in tenths of a degree, so 312 becomes 31.2 °C. The Int.MIN_VALUE sentinel and
    // any non-positive value end up as null.
    val battTemp = battery?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE) ?: Int.MIN_VALUE
    // getMemoryInfo fills the new MemoryInfo in place.
    val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
    // The call sleeps 200 ms on the calling thread before returning.
    val (proc, sys) = cpuLoad()
    val st = model.state.value
    // Counts as live if either the view model state or MicInjector says so.
    val live = st.liveOn || MicInjector.liveOn
    // Measurements are kept only while live. Otherwise rtf, latencyMs and slowApp are null,
    // recentDrops is 0, and blockMs falls back to the TIER_BLOCK_MS entry for st.aiTune, then to
    // 0.
    val lat = st.lat?.takeIf { live }
    // SOC_MODEL exists from API 31 and headroom (10 s forecast) from API 30, so older devices get
    // null. NaN headroom, blank or UNKNOWN models are also dropped. Bytes / 1048576 and PSS
    // kilobytes / 1024 give megabytes.
    val snap = LatencySnapshot(
        socModel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MODEL.takeIf { it.isNotBlank() && it != Build.UNKNOWN } else null,
        hardware = Build.HARDWARE, board = Build.BOARD,
        thermalStatus = pm.currentThermalStatus,
        thermalHeadroom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) pm.getThermalHeadroom(10).takeIf { !it.isNaN() } else null,
        cpuTempC = cpuTemp(),
        batteryTempC = battTemp.takeIf { it != Int.MIN_VALUE && it > 0 }?.div(10f),
        freqCapRatio = freqCap(),
        batteryPct = if (level >= 0 && scale > 0) level * 100 / scale else null,
        charging = if (battery == null) null else plugged > 0,
        powerSave = pm.isPowerSaveMode,
        ignoringBatteryOpt = runCatching { pm.isIgnoringBatteryOptimizations(ctx.packageName) }.getOrNull(),
        availMemMb = mi.availMem.takeIf { it > 0 }?.div(1048576L), totalMemMb = mi.totalMem.takeIf { it > 0 }?.div(1048576L),
        lowMemory = mi.lowMemory, procPssMb = Debug.getPss().takeIf { it > 0 }?.div(1024L),
        procCpuPct = proc, sysCpuPct = sys,
        live = live, rtf = lat?.rtf, tierSetting = st.aiTune,
        blockMs = lat?.blockMs ?: LatencyReport.TIER_BLOCK_MS[st.aiTune] ?: 0,
        latencyMs = lat?.latencyMs, backend = lat?.backend ?: "", recentDrops = lat?.drops ?: 0,
        output = output(ctx.getSystemService(AudioManager::class.java)),
        fg = model.fgLat, bg = model.bgLat, slowApp = lat?.slowApp,
    )
    // The report is built from the same snapshot that is returned.
    return snap to LatencyReport.of(snap)
}

/** 蓝牙通话（SCO）优先，其次蓝牙、有线、USB，最后扬声器。 */
@Suppress("DEPRECATION")
private fun output(am: AudioManager): LatOutput? {
    // Being a mode flag rather than a listed device, SCO is checked before the device list, so an
    // active call route wins over everything.
    if (am.isBluetoothScoOn) return LatOutput.BT_SCO
    // Only the presence of a type matters, so the list is reduced to a set. The order of the when
    // branches decides precedence: with both A2DP and a wired headset attached, the result is BT.
    val types = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { it.type }.toSet()
    return when {
        types.any { it == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || it == AudioDeviceInfo.TYPE_BLE_HEADSET } -> LatOutput.BT
        types.any { it == AudioDeviceInfo.TYPE_WIRED_HEADSET || it == AudioDeviceInfo.TYPE_WIRED_HEADPHONES } -> LatOutput.WIRED
        types.any { it == AudioDeviceInfo.TYPE_USB_HEADSET || it == AudioDeviceInfo.TYPE_USB_DEVICE } -> LatOutput.USB
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER in types -> LatOutput.SPEAKER
        else -> null
    }
}

/**
 * A missing file, a denied read or a non-numeric value all give null; trim drops the trailing
 * newline.
 */
private fun readLong(f: File): Long? = runCatching { f.readText().trim().toLong() }.getOrNull()

/** CPU 温区里最高的温度；内核以毫度报告。 */
private fun cpuTemp(): Float? = File("/sys/class/thermal").listFiles { f -> f.name.startsWith("thermal_zone") }.orEmpty()
    .filter { runCatching { File(it, "type").readText() }.getOrDefault("").contains("cpu", ignoreCase = true) }
    .mapNotNull { readLong(File(it, "temp")) }.filter { it > 0 }
    .maxOrNull()?.let { if (it > 1000) it / 1000f else it.toFloat() }

/** 最快那个核当前允许的最高频率占它峰值的比例（降频时变小）。 */
private fun freqCap(): Float? = File("/sys/devices/system/cpu").listFiles { f -> f.name.matches(Regex("cpu\\d+")) }.orEmpty()
    .mapNotNull { c ->
        val peak = readLong(File(c, "cpufreq/cpuinfo_max_freq")) ?: return@mapNotNull null
        // Cores lacking either file are skipped.
        val cap = readLong(File(c, "cpufreq/scaling_max_freq")) ?: return@mapNotNull null
        // The core with the highest peak is chosen: a peak of 3000000 with a cap of 2400000 gives
        // 0.8.
        peak to cap
    }.filter { it.first > 0 }.maxByOrNull { it.first }?.let { (peak, cap) -> cap.toFloat() / peak }

/** 隔 200 ms 读两次：本进程（/proc/self/stat）与整机（/proc/stat，新系统一般读不到）的占用百分比。 */
private fun cpuLoad(): Pair<Float?, Float?> {
    // Splitting after the last ')' skips a command name that may contain spaces. Index 0 is then
    // the state field, so indices 11 and 12 are utime and stime in clock ticks.
    fun self() = runCatching { File("/proc/self/stat").readText().substringAfterLast(')').trim().split(' ').let { it[11].toLong() + it[12].toLong() } }.getOrNull()
    fun all() = runCatching {
        // The first line is "cpu user nice system idle iowait …". After the label is dropped, the
        // sum is the total ticks, and idle is index 3 plus iowait at index 4 when present.
        File("/proc/stat").readLines().first().split(Regex("\\s+")).drop(1).map { it.toLong() }.let { it.sum() to it[3] + it.getOrElse(4) { 0 } }
    }.getOrNull()
    val t0 = System.nanoTime() / 1_000_000; val p0 = self(); val a0 = all()
    Thread.sleep(200)
    val t1 = System.nanoTime() / 1_000_000; val p1 = self(); val a1 = all()
    // Dividing by the core count scales the process figure to the whole machine: 40 ticks in 200
    // ms on 8 cores gives 40 * 10 * 100 / (200 * 8) = 25%.
    val cores = Runtime.getRuntime().availableProcessors()
    // 时钟节拍按 100 Hz：1 节拍 = 10 ms
    val proc = if (p0 != null && p1 != null && t1 > t0) (p1 - p0) * 10f * 100f / ((t1 - t0) * cores) else null
    // Busy share is 1 minus idle over total: if total rises 1000 and idle 600, the result is 40%.
    // The figure is null if either read failed or the total did not grow.
    val sys = if (a0 != null && a1 != null && a1.first > a0.first)
        100f * (1f - (a1.second - a0.second).toFloat() / (a1.first - a0.first)) else null
    // The pair is proc first, then sys, matching the destructuring in fetchLatency.
    return proc to sys
}
