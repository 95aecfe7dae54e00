/*
 * Holds the voice-tuning settings for synthesis. sane() returns a copy with every number clamped
 * into its range: for example, semis 30 becomes 24, gain NaN becomes 0, and any f0 other than
 * "fcpe" becomes "rmvpe". logLine() renders the settings as one log line and shows protect as off
 * once it reaches 0.5.
 */
package com.syvofen.galvolia

/**
 * 合成用的音色调节参数。
 */
data class VoiceTune(
    val semis: Float = 0f,         // 音调整体挪多少（半音）
    val formant: Float = 0f,       // 共振峰偏移
    val formantAlgo: Int = 0,      // 共振峰实现算法：0=PSOLA，1=包络
    val index: Float = 0.3f,       // 检索强度
    val protect: Float = 0.33f,    // 保护强度：>= 0.5 即关
    val rms: Float = 0f,           // 响度跟随
    val gain: Float = 0f,          // 总增益（dB）
    val f0: String = "rmvpe",      // 音高提取算法："rmvpe" 或 "fcpe"
    val phaseLock: Boolean = false, // 相位锁定
) {
    /** 归位到合法区间 + 滤掉 NaN/Inf。 */
    fun sane(): VoiceTune = copy(
        semis = fin(semis, 0f).coerceIn(-24f, 24f),
        formant = fin(formant, 0f).coerceIn(-6f, 6f),
        formantAlgo = formantAlgo.coerceIn(0, 1),
        index = fin(index, 0.3f).coerceIn(0f, 1f),
        protect = fin(protect, 0.33f).coerceIn(0f, 0.5f),
        rms = fin(rms, 0f).coerceIn(0f, 1f),
        gain = fin(gain, 0f).coerceIn(-24f, 24f),
        f0 = if (f0 == "fcpe") "fcpe" else "rmvpe"   // 未知串归位 rmvpe
    )

    /** 一行日志摘要。 */
    fun logLine(): String =
        "音高=$semis 共振峰=$formant 共振峰算法=" +
            (if (formantAlgo == 1) "包络" else "PSOLA") +
            " 检索=$index 保护=" + (if (protect >= 0.5f) "关" else "$protect") +
            " 响度跟随=$rms 增益=${gain}dB 音高算法=" +
            (if (f0 == "fcpe") "FCPE" else "RMVPE") +
            " 相位锁定=$phaseLock"

    /**
     * Replaces NaN or infinite values with the field's default before clamping, because coerceIn
     * would pass NaN through unchanged.
     */
    private fun fin(v: Float, default: Float) =
        if (v.isNaN() || v.isInfinite()) default else v
}
