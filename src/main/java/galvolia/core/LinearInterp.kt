/*
 * Resamples an array to length n by linear interpolation, keeping the first and last samples.
 */
package galvolia.core

import kotlin.math.max
import kotlin.math.min

object LinearInterp {

    /**
     * 将 x 线性插值到长度 n（端点对齐）。
     */
    fun toLength(x: FloatArray, n: Int): FloatArray {
        if (x.isEmpty() || n <= 0) return FloatArray(0)
        if (x.size == n) return x.copyOf()

        val out = FloatArray(n)
        // Size 3 to n = 5 gives scale 0.5, so positions run 0, 0.5 … 2; n = 1 reads x[0].
        val scale = (x.size - 1).toDouble() / max(1, n - 1)

        for (i in 0 until n) {
            val pos = i * scale
            val lo = pos.toInt()
            val hi = min(lo + 1, x.size - 1)
            val frac = pos - lo
            out[i] = (x[lo] * (1.0 - frac) + x[hi] * frac).toFloat()
        }
        return out
    }
}
