/*
 * Computes an in-place forward complex DFT for any length whose only prime factors are 2, 3 and 5.
 * The constructor factors n into radices and precomputes one twiddle table per pass. forward then
 * runs one pass per radix. Each pass reads one buffer pair and writes the other, alternating
 * between the caller's arrays and the instance's scratch arrays, so the output lands in natural
 * order with no bit-reversal step. The scratch arrays are shared by every call on one instance.
 */
package galvolia.core

import kotlin.math.cos
import kotlin.math.sin

/**
 * 多基混合基数 FFT（输出自然序）：长度分解为因子 4/2/3/5（任意组合），radix-2/3/4 已循环展开。
 * 正变换 X[k] = Σ x[t]·e^(-j2π kt/n)。双精度内部。
 */
class MixedFft(val n: Int) {
    /**
     * Pass order of the radices: n = 12 gives [4, 3], n = 8 gives [4, 2], and n = 1 gives an empty
     * array.
     */
    private val radices: IntArray
    // 每个 pass 的旋转因子 e^(-j2πij/l)（l 为该 pass 的子长度）：twRe[pass][i*(r-1)+j-1]
    private val twRe: Array<DoubleArray>
    /**
     * Same layout as twRe, holding the sine parts of the same angles.
     */
    private val twIm: Array<DoubleArray>
    /**
     * Scratch pair that forward alternates with the caller's arrays. It is sized exactly n, so
     * only the first n entries of the caller's arrays take part.
     */
    private val bRe = DoubleArray(n)
    private val bIm = DoubleArray(n)

    init {
        require(n >= 1) { "FFT 长度必须 ≥ 1" }
        // 先取 radix-4，再 2/3/5
        var rem = n
        val rs = ArrayList<Int>()
        while (rem % 4 == 0) { rs.add(4); rem /= 4 }
        while (rem % 2 == 0) { rs.add(2); rem /= 2 }
        while (rem % 3 == 0) { rs.add(3); rem /= 3 }
        while (rem % 5 == 0) { rs.add(5); rem /= 5 }
        // Any other prime factor keeps rem above 1, so a length such as 14 (leftover 7) is
        // rejected here.
        require(rem == 1) { "FFT 长度 $n 只能含因子 2/3/5" }
        radices = rs.toIntArray()

        // l is the sub-length handled by pass p. It shrinks by each radix, so it always equals n /
        // L in forward, where L is the product of the earlier radices.
        var l = n
        twRe = Array(radices.size) { DoubleArray(0) }
        twIm = Array(radices.size) { DoubleArray(0) }
        for (p in radices.indices) {
            val r = radices[p]
            val m = l / r
            // Each pass has m = l / r butterflies, and each needs r − 1 twiddles, because k = 0
            // always has twiddle 1 and is not stored. For n = 12, pass 0 has l = 12, m = 3 and 9
            // entries.
            val tr = DoubleArray(m * (r - 1))
            val ti = DoubleArray(m * (r - 1))
            for (i in 0 until m) {
                for (j in 1 until r) {
                    val ang = -2.0 * Math.PI * i * j / l
                    tr[i * (r - 1) + j - 1] = cos(ang)
                    ti[i * (r - 1) + j - 1] = sin(ang)
                }
            }
            twRe[p] = tr; twIm[p] = ti
            l = m
        }
    }

    /** in-place 正 FFT（实部 re、虚部 im，各长 ≥ n，在前 n 项上就地变换） */
    fun forward(re: DoubleArray, im: DoubleArray) {
        require(re.size >= n && im.size >= n)
        // A length-1 transform is the identity, and radices is empty in that case anyway.
        if (n == 1) return
        var curRe = re; var curIm = im
        var otherRe = bRe; var otherIm = bIm
        // L is the length of the blocks already finished. Pass p reads element j + L·(i + q·m) and
        // writes element j + L·(r·i + k), a self-sorting step that needs separate input and output
        // buffers.
        var L = 1
        for (p in radices.indices) {
            val r = radices[p]
            val m = n / (L * r)
            val twr = twRe[p]; val twi = twIm[p]
            // 从 (cur) 写到 (other)
            when (r) {
                // Radix-4 butterfly: X0 = a+b+c+d, X2 = (a+c)−(b+d), and X1/X3 = (a−c) ∓ j(b−d).
                // X1 to X3 are then multiplied by the twiddles e^(-j2π·i·k/l) for k = 1..3.
                4 -> for (i in 0 until m) {
                    val b1r = twr[i * 3]; val b1i = twi[i * 3]
                    val b2r = twr[i * 3 + 1]; val b2i = twi[i * 3 + 1]
                    val b3r = twr[i * 3 + 2]; val b3i = twi[i * 3 + 2]
                    for (j in 0 until L) {
                        val a = curRe[j + L * i];            val aa = curIm[j + L * i]
                        val b = curRe[j + L * (i + m)];      val bb = curIm[j + L * (i + m)]
                        val c = curRe[j + L * (i + 2 * m)];  val cc = curIm[j + L * (i + 2 * m)]
                        val d = curRe[j + L * (i + 3 * m)];  val dd = curIm[j + L * (i + 3 * m)]
                        val t0r = a + c; val t0i = aa + cc
                        val t1r = a - c; val t1i = aa - cc
                        val t2r = b + d; val t2i = bb + dd
                        val out = j + L * 4 * i
                        otherRe[out] = t0r + t2r; otherIm[out] = t0i + t2i
                        // X1 = t1 + (-i)*(b-d)
                        val mr = t1r + (bb - dd); val mi = t1i - (b - d)
                        // Complex product (mr + j·mi)(b1r + j·b1i), the same pattern used for
                        // every twiddle multiply below.
                        otherRe[out + L] = mr * b1r - mi * b1i
                        otherIm[out + L] = mr * b1i + mi * b1r
                        // X2 = t0 - t2
                        val nr = t0r - t2r; val ni = t0i - t2i
                        otherRe[out + 2 * L] = nr * b2r - ni * b2i
                        otherIm[out + 2 * L] = nr * b2i + ni * b2r
                        // X3 = t1 + i*(b-d)
                        val pr = t1r - (bb - dd); val pi = t1i + (b - d)
                        otherRe[out + 3 * L] = pr * b3r - pi * b3i
                        otherIm[out + 3 * L] = pr * b3i + pi * b3r
                    }
                }
                // Radix-2: the sum is written without a twiddle, and only the difference is
                // multiplied by the twiddle for index i.
                2 -> for (i in 0 until m) {
                    val b1r = twr[i]; val b1i = twi[i]
                    for (j in 0 until L) {
                        val a = curRe[j + L * i];          val aa = curIm[j + L * i]
                        val b = curRe[j + L * (i + m)];    val bb = curIm[j + L * (i + m)]
                        otherRe[j + L * 2 * i] = a + b;          otherIm[j + L * 2 * i] = aa + bb
                        val dr = a - b; val di = aa - bb
                        otherRe[j + L * 2 * i + L] = dr * b1r - di * b1i
                        otherIm[j + L * 2 * i + L] = dr * b1i + di * b1r
                    }
                }
                3 -> for (i in 0 until m) {
                    val b1r = twr[i * 2]; val b1i = twi[i * 2]
                    val b2r = twr[i * 2 + 1]; val b2i = twi[i * 2 + 1]
                    for (j in 0 until L) {
                        val a = curRe[j + L * i];            val aa = curIm[j + L * i]
                        val b = curRe[j + L * (i + m)];      val bb = curIm[j + L * (i + m)]
                        val c = curRe[j + L * (i + 2 * m)];  val cc = curIm[j + L * (i + 2 * m)]
                        // With w = e^(-j2π/3) = −1/2 − j·√3/2, X1 = a − (b+c)/2 − j(√3/2)(b−c),
                        // and X2 is the same with +j. s holds their shared part a − (b+c)/2.
                        val tr = b + c; val ti = bb + cc
                        val sr = a + (-0.5) * tr; val si = aa + (-0.5) * ti
                        val dr = (b - c); val di = (bb - cc)
                        // 0.8660254037844386 = sqrt(3)/2
                        val er = sr + 0.8660254037844386 * di; val ei = si - 0.8660254037844386 * dr
                        val gr = sr - 0.8660254037844386 * di; val gi = si + 0.8660254037844386 * dr
                        val out = j + L * 3 * i
                        otherRe[out] = a + tr; otherIm[out] = aa + ti
                        otherRe[out + L] = er * b1r - ei * b1i
                        otherIm[out + L] = er * b1i + ei * b1r
                        otherRe[out + 2 * L] = gr * b2r - gi * b2i
                        otherIm[out + 2 * L] = gr * b2i + gi * b2r
                    }
                }
                // 通用 radix-5：直接 DFT，单位根查 C5/S5 表
                else -> for (i in 0 until m) {
                    for (j in 0 until L) {
                        val out = j + r * i * L
                        for (k in 0 until r) {
                            var sr = 0.0; var si = 0.0
                            for (q in 0 until r) {
                                val src = j + (i + q * m) * L
                                // Reducing q·k mod r keeps the index inside the table; for example
                                // q = 3, k = 4 gives 12 mod 5 = 2.
                                val w = q * k % r
                                val c = C5[w]; val s = S5[w]
                                val xr = curRe[src]; val xi = curIm[src]
                                // (xr + j·xi)(c − j·s) uses the conjugate of the table root, which
                                // gives the e^(-j…) sign of the forward transform.
                                sr += xr * c + xi * s
                                si += xi * c - xr * s
                            }
                            if (k == 0) {
                                otherRe[out] = sr; otherIm[out] = si
                            } else {
                                // Uses the same twiddle layout as init, (r − 1)·i + k − 1, since k
                                // = 0 is handled above without a twiddle.
                                val tw = (r - 1) * i + k - 1
                                val wr = twr[tw]; val wi = twi[tw]
                                otherRe[out + k * L] = sr * wr - si * wi
                                otherIm[out + k * L] = sr * wi + si * wr
                            }
                        }
                    }
                }
            }
            // 下一 pass 的"当前"=本轮的"输出"
            val tmpRe = curRe; curRe = otherRe; otherRe = tmpRe
            val tmpIm = curIm; curIm = otherIm; otherIm = tmpIm
            // After this pass, the finished blocks are r times longer.
            L *= r
        }
        // An odd pass count leaves the result in scratch. For example, n = 12 ([4, 3]) ends back
        // in re, while n = 24 ([4, 2, 3]) ends in bRe/bIm and is copied back.
        if (curRe !== re) {
            System.arraycopy(curRe, 0, re, 0, n)
            System.arraycopy(curIm, 0, im, 0, n)
        }
    }

    /**
     * Holds the fifth roots e^(+j2πw/5) as cosine and sine parts; the radix-5 branch conjugates
     * them when it uses them.
     */
    private companion object {
        // 5 次单位根的 cos/sin 表
        private val C5 = DoubleArray(5) { cos(2.0 * Math.PI * it / 5.0) }
        private val S5 = DoubleArray(5) { sin(2.0 * Math.PI * it / 5.0) }
    }
}
