/*
 * Blends source features back into converted phoneme frames wherever the pitch track marks a frame
 * unvoiced, and leaves voiced frames as converted. apply reads source rows from a per-frame panel
 * offset by fOff, while applyFlat reads a flat buffer laid out like phone. Both modify phone in
 * place and return the number of frames blended.
 */
package galvolia.core

/**
 * 唱歌保护（"辅音/弱基频保护"）。
 *
 * 按基频逐帧处理：
 *   **有声段**（f0 > 0）保持转换后的特征不变；
 *   **无声/清音段**混回源特征：phone = protect · phone(转换后) + (1 − protect) · feats0(源)。
 * protect 先被限制到 [0, 0.5]。
 *
 * 参数：
 *   phone  = 转换后的 phoneme 帧 [T,ed]（就地被改成保护后结果）
 *   feats0 = 源特征面板 [T0][≥ed]，取前 ed 维作"源音色"特征
 *   f0     = 逐帧基频（>0 为有声段）
 *   fOff   = 本块在 feats0 内的起始帧（流式跨块）
 *   protect= 保护强度
 * 返回被混合的帧数。
 */

object Protect {
    fun apply(
        phone: FloatArray,   // [T*ed] 转换后（就地改）
        ed: Int,
        t: Int,
        feats0: Array<FloatArray>,  // [T0][≥ed] 源特征面板
        fOff: Int,
        f0: FloatArray,      // [T] 逐帧基频
        protect: Float,
    ): Int {
        if (feats0.isEmpty()) return 0
        // Clamping keeps at least half of the source in each blended frame. With protect 0.33, a
        // converted 1.0 and a source 0.0 blend to 0.33, and protect 0.8 behaves as 0.5.
        val p = protect.coerceIn(0f, 0.5f)
        var n = 0
        for (i in 0 until t) {
            // A zero, negative or NaN f0 fails this test, so those frames are blended.
            if (f0[i] > 0f) continue            // 有声帧保持转换结果
            // Frames past the end of the panel reuse its last row.
            val src = feats0[minOf(fOff + i, feats0.size - 1)]
            val base = i * ed
            // A row shorter than ed blends only its own dimensions, and the remaining dimensions
            // keep the converted values.
            val lim = minOf(ed, src.size)
            for (d in 0 until lim) {
                phone[base + d] = phone[base + d] * p + src[d] * (1f - p)
            }
            n++
        }
        return n
    }

    /**
     * 扁平源特征版本（不需要拷进 Array<FloatArray>）：
     * raw 与 phone 同为 [T*ed] 布局，按同一偏移读取。
     * 无声段混回源特征，有声段保留转换结果。
     */
    fun applyFlat(
        phone: FloatArray,   // [T*ed] 就地
        raw: FloatArray,     // [T*ed] 源特征，与 phone 同偏移
        ed: Int,
        t: Int,
        f0: FloatArray,
        protect: Float,
    ): Int {
        val p = protect.coerceIn(0f, 0.5f)
        var n = 0
        // Unlike apply, a short f0 array limits the frame count here instead of being indexed past
        // its end.
        val frames = minOf(t, f0.size)
        for (i in 0 until frames) {
            if (f0[i] > 0f) continue            // 有声保转换(干净)
            val base = i * ed
            // phone 或源面板不足以覆盖该帧时停止处理
            if (base + ed > phone.size || base + ed > raw.size) break
            for (d in 0 until ed) {
                phone[base + d] = phone[base + d] * p + raw[base + d] * (1f - p)
            }
            n++
        }
        return n
    }
}
