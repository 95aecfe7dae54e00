/*
 * The latency self-check's data and rules. A LatencySnapshot holds what was read from the device
 * and from the live side; LatencyReport.of turns it into a verdict, one finding per item with its
 * level and reasons, the tips to show and a faster tier when the compute has room for one.
 */
package com.syvofen.galvolia

enum class LatLevel { OK, WARN, BAD, NA }
enum class LatItem { CHIP, THERMAL, POWER, MEMORY, CPU, RUNTIME, OUTPUT, BACKGROUND }
enum class LatOutput { SPEAKER, WIRED, USB, BT, BT_SCO }
enum class LatVerdict { NO_DATA, BUFFER_BOUND, MARGINAL, COMPUTE_BOUND }

enum class LatReason {
    OK, NO_DATA,
    CHIP_HIGH, CHIP_LOWER, CHIP_OTHER, CHIP_UNKNOWN, CHIP_UNKNOWN_OK, CHIP_UNKNOWN_SLOW,
    THERMAL_HOT, POWER_SAVE, BATTERY_LOW, BATTERY_OPT_ON, MEM_LOW, CPU_PROC_ONLY, CPU_BUSY,
    OUT_BT, OUT_BT_SCO, BG_NO_DATA, BG_WORSE,
}

enum class LatTip {
    APP_THROTTLED, THROTTLED, FASTER_TIER, CHIP_UPGRADE, POWER_SAVE_OFF, COOL_DOWN, CHARGE, CLEAR_BG,
    BG_LOCK_RECENTS, BATTERY_OPT, BG_FLOAT, BG_GAME_QUALITY, LIGHT_VOICE, WIRED,
}

/** 前台录音应用被限频：最近一次丢块比例、大核频率和它占峰值的比例。 */
data class SlowApp(val pkg: String, val dropPct: Int, val bigMhz: Int, val freqPct: Int)

/** 变声侧的一次测量：实时率（处理耗时 / 块长）、端到端延迟、块长、推理后端、最近丢块。 */
data class LatSample(
    val rtf: Float,
    val latencyMs: Long,
    val blockMs: Int,
    val backend: String = "",
    val drops: Int = 0,
    val foreground: Boolean = true,   // 本 App 在前台时测得
    val slowApp: SlowApp? = null,
)

data class LatencySnapshot(
    val socModel: String?, val hardware: String, val board: String,
    val thermalStatus: Int?, val thermalHeadroom: Float?, val cpuTempC: Float?, val batteryTempC: Float?,
    val freqCapRatio: Float?,
    val batteryPct: Int?, val charging: Boolean?, val powerSave: Boolean, val ignoringBatteryOpt: Boolean?,
    val availMemMb: Long?, val totalMemMb: Long?, val lowMemory: Boolean, val procPssMb: Long?,
    val procCpuPct: Float?, val sysCpuPct: Float?,
    val live: Boolean, val rtf: Float?, val tierSetting: Int, val blockMs: Int, val latencyMs: Long?,
    val backend: String, val recentDrops: Int,
    val output: LatOutput?,
    val fg: LatSample?, val bg: LatSample?, val slowApp: SlowApp?,
)

data class LatFinding(val item: LatItem, val level: LatLevel, val reasons: List<LatReason>)

data class LatencyReport(val verdict: LatVerdict, val findings: List<LatFinding>, val tips: List<LatTip>, val fasterTier: Int) {
    companion object {
        /** 各档位的块长（ms）。 */
        val TIER_BLOCK_MS = mapOf(1 to 300, 2 to 500, 3 to 250)

        fun of(s: LatencySnapshot): LatencyReport {
            val rtf = s.rtf?.takeIf { s.live }
            val verdict = when {
                rtf == null -> LatVerdict.NO_DATA
                rtf >= 0.9f || (s.recentDrops > 0 && rtf >= 0.75f) -> LatVerdict.COMPUTE_BOUND
                rtf >= 0.6f -> LatVerdict.MARGINAL
                else -> LatVerdict.BUFFER_BOUND
            }
            // 块长越短实时率越高（按反比估），取估计仍低于 0.6 的最短档
            val faster = if (verdict != LatVerdict.BUFFER_BOUND || rtf == null) -1 else
                TIER_BLOCK_MS.filter { (_, b) -> b < s.blockMs && rtf * s.blockMs / b < 0.6f }.minByOrNull { it.value }?.key ?: -1
            val findings = listOf(chip(s, rtf), thermal(s), power(s), memory(s), cpu(s),
                LatFinding(LatItem.RUNTIME, when (verdict) {
                    LatVerdict.NO_DATA -> LatLevel.NA; LatVerdict.BUFFER_BOUND -> LatLevel.OK
                    LatVerdict.MARGINAL -> LatLevel.WARN; LatVerdict.COMPUTE_BOUND -> LatLevel.BAD
                }, listOf(LatReason.OK)),
                output(s), background(s))
            val why = findings.flatMap { it.reasons }.toSet()
            val tips = buildList {
                if (s.slowApp != null) add(LatTip.APP_THROTTLED)
                if (LatReason.THERMAL_HOT in why) { add(LatTip.THROTTLED); add(LatTip.COOL_DOWN) }
                if (faster >= 0) add(LatTip.FASTER_TIER)
                if (verdict == LatVerdict.COMPUTE_BOUND) {
                    if (LatReason.CHIP_HIGH !in why) add(LatTip.CHIP_UPGRADE)
                    add(LatTip.LIGHT_VOICE)
                }
                if (LatReason.POWER_SAVE in why) add(LatTip.POWER_SAVE_OFF)
                if (LatReason.BATTERY_LOW in why) add(LatTip.CHARGE)
                if (LatReason.BATTERY_OPT_ON in why) add(LatTip.BATTERY_OPT)
                if (LatReason.MEM_LOW in why || LatReason.CPU_BUSY in why) add(LatTip.CLEAR_BG)
                if (LatReason.BG_WORSE in why) { add(LatTip.BG_LOCK_RECENTS); add(LatTip.BG_FLOAT); add(LatTip.BG_GAME_QUALITY) }
                if (LatReason.OUT_BT in why || LatReason.OUT_BT_SCO in why) add(LatTip.WIRED)
            }
            return LatencyReport(verdict, findings, tips, faster)
        }

        /** 骁龙按型号号段分（SM8650 = 8 Gen 3）；联发科等归「其他」；认不出时看实时率。 */
        private fun chip(s: LatencySnapshot, rtf: Float?): LatFinding {
            val m = s.socModel?.uppercase()
            val sm = m?.let { Regex("^SM(\\d{4})").find(it) }?.groupValues?.get(1)?.toInt()
            val r = when {
                sm != null && sm >= 8650 -> LatReason.CHIP_HIGH
                sm != null || m?.startsWith("SDM") == true -> LatReason.CHIP_LOWER
                m != null -> LatReason.CHIP_OTHER
                rtf == null -> LatReason.CHIP_UNKNOWN
                rtf < 0.6f -> LatReason.CHIP_UNKNOWN_OK
                else -> LatReason.CHIP_UNKNOWN_SLOW
            }
            val level = when (r) {
                LatReason.CHIP_HIGH, LatReason.CHIP_UNKNOWN_OK -> LatLevel.OK
                LatReason.CHIP_UNKNOWN -> LatLevel.NA
                else -> LatLevel.WARN
            }
            return LatFinding(LatItem.CHIP, level, listOf(r))
        }

        private fun thermal(s: LatencySnapshot): LatFinding {
            if (s.thermalStatus?.takeIf { it >= 0 } == null && s.thermalHeadroom == null && s.cpuTempC == null &&
                s.batteryTempC == null && s.freqCapRatio == null) return LatFinding(LatItem.THERMAL, LatLevel.NA, listOf(LatReason.NO_DATA))
            val status = s.thermalStatus ?: 0
            val hot = status >= 2 || (s.thermalHeadroom ?: 0f) >= 0.95f || (s.freqCapRatio ?: 1f) < 0.8f ||
                (s.cpuTempC ?: 0f) >= 75f || (s.batteryTempC ?: 0f) >= 42f
            return if (!hot) LatFinding(LatItem.THERMAL, LatLevel.OK, listOf(LatReason.OK))
            else LatFinding(LatItem.THERMAL, if (status >= 3) LatLevel.BAD else LatLevel.WARN, listOf(LatReason.THERMAL_HOT))
        }

        private fun power(s: LatencySnapshot): LatFinding {
            val r = buildList {
                if (s.powerSave) add(LatReason.POWER_SAVE)
                if ((s.batteryPct ?: 100) <= 15 && s.charging != true) add(LatReason.BATTERY_LOW)
                if (s.ignoringBatteryOpt == false) add(LatReason.BATTERY_OPT_ON)
            }
            val level = if (s.powerSave) LatLevel.BAD else if (r.isNotEmpty()) LatLevel.WARN else LatLevel.OK
            return LatFinding(LatItem.POWER, level, r.ifEmpty { listOf(LatReason.OK) })
        }

        private fun memory(s: LatencySnapshot): LatFinding = when {
            s.availMemMb == null || s.totalMemMb == null -> LatFinding(LatItem.MEMORY, LatLevel.NA, listOf(LatReason.NO_DATA))
            s.lowMemory || s.availMemMb * 100 < s.totalMemMb * 15 -> LatFinding(LatItem.MEMORY, LatLevel.WARN, listOf(LatReason.MEM_LOW))
            else -> LatFinding(LatItem.MEMORY, LatLevel.OK, listOf(LatReason.OK))
        }

        private fun cpu(s: LatencySnapshot): LatFinding = when {
            s.sysCpuPct == null -> LatFinding(LatItem.CPU, LatLevel.NA, listOf(LatReason.CPU_PROC_ONLY))
            s.sysCpuPct - (s.procCpuPct ?: 0f) >= 50f -> LatFinding(LatItem.CPU, LatLevel.WARN, listOf(LatReason.CPU_BUSY))
            else -> LatFinding(LatItem.CPU, LatLevel.OK, listOf(LatReason.OK))
        }

        private fun output(s: LatencySnapshot): LatFinding = when (s.output) {
            null -> LatFinding(LatItem.OUTPUT, LatLevel.NA, listOf(LatReason.NO_DATA))
            LatOutput.BT_SCO -> LatFinding(LatItem.OUTPUT, LatLevel.BAD, listOf(LatReason.OUT_BT_SCO))
            LatOutput.BT -> LatFinding(LatItem.OUTPUT, LatLevel.WARN, listOf(LatReason.OUT_BT))
            else -> LatFinding(LatItem.OUTPUT, LatLevel.OK, listOf(LatReason.OK))
        }

        /** 切到其他应用后比在本 App 内慢三成以上算明显变慢。 */
        private fun background(s: LatencySnapshot): LatFinding = when {
            s.bg == null -> LatFinding(LatItem.BACKGROUND, LatLevel.NA, listOf(LatReason.BG_NO_DATA))
            s.fg != null && s.bg.latencyMs * 10 > s.fg.latencyMs * 13 ->
                LatFinding(LatItem.BACKGROUND, LatLevel.WARN, listOf(LatReason.BG_WORSE))
            else -> LatFinding(LatItem.BACKGROUND, LatLevel.OK, listOf(LatReason.OK))
        }
    }
}
