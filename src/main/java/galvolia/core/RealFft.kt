/*
 * Computes the forward and inverse DFT of a real, even-length signal through a complex FFT of half
 * the length. forward packs even samples as real parts and odd samples as imaginary parts,
 * transforms them, and separates the two spectra with the cw/sw twiddles. inverse reverses that
 * separation and reuses the forward transform on conjugated data. Both methods share zr/zi, so
 * calls on one instance must not overlap.
 */
package galvolia.core

import kotlin.math.cos
import kotlin.math.sin

/** 实数 FFT（N 偶），半谱 0..N/2（N/2+1 个频点）。内部用 MixedFft(N/2) 做打包变换。 */
class RealFft(val n: Int) {
    init { require(n >= 2 && n % 2 == 0) { "实 FFT 长度必须为偶数" } }

    private val h = n / 2
    private val fft = MixedFft(h)
    /**
     * Holds cos/sin of 2πk/n for k = 0..h, one entry more than the FFT length, so k = h can be
     * looked up.
     */
    private val cw = DoubleArray(h + 1) { cos(2.0 * Math.PI * it / n) }
    private val sw = DoubleArray(h + 1) { sin(2.0 * Math.PI * it / n) }
    // 正/逆变换复用的 N/2 复数 FFT 缓冲
    private val zr = DoubleArray(h)
    private val zi = DoubleArray(h)

    /** x[n] → outRe/outIm[h+1]（半谱） */
    fun forward(x: DoubleArray, outRe: DoubleArray, outIm: DoubleArray) {
        for (i in 0 until h) { zr[i] = x[2 * i]; zi[i] = x[2 * i + 1] }
        fft.forward(zr, zi)
        for (k in 0..h) {
            // Z repeats with period h, so k = h reads Z[0], and k = 0 pairs with Z[0]; for n = 8,
            // k = 4 uses index 0 twice.
            val km = if (k == h) 0 else k
            val nk = if (k == 0) 0 else h - k
            val zkr = zr[km]; val zki = zi[km]
            val zcr = zr[nk]; val zci = zi[nk]
            // A is the even-sample spectrum (Z[k] + conj Z[h−k])/2 and B the odd-sample one (Z[k]
            // − conj Z[h−k])/(2j), giving X[k] = A + e^(-j2πk/n)·B.
            val ar = 0.5 * (zkr + zcr); val ai = 0.5 * (zki - zci)
            val br = 0.5 * (zki + zci); val bi = -0.5 * (zkr - zcr)
            val c = cw[k]; val s = sw[k]
            outRe[k] = ar + c * br + s * bi
            outIm[k] = ai + c * bi - s * br
        }
    }

    /**
     * 半谱 → 时域，写入 out[n]。
     */
    fun inverse(re: DoubleArray, im: DoubleArray, out: DoubleArray) {
        // Reads re/im at indices 0..h, so both arrays need h + 1 entries.
        for (k in 0 until h) {
            val omr = re[k]; val omi = im[k]
            val oar = re[h - k]; val oai = -im[h - k]   // conj(re[h−k], im[h−k])
            val ar = 0.5 * (omr + oar); val ai = 0.5 * (omi + oai)
            val dr = 0.5 * (omr - oar); val di = 0.5 * (omi - oai)
            val c = cw[k]; val s = sw[k]
            // Rebuilds Z[k] = A + j·e^(+j2πk/n)·D and stores it conjugated, so the forward FFT
            // below acts as an inverse.
            zr[k] = ar - (c * di + s * dr)
            zi[k] = -(ai + (c * dr - s * di))
        }
        fft.forward(zr, zi)   // 共轭技巧：用正变换完成逆变换
        val g = 1.0 / h       // 归一化系数 1/h = 2/n
        // Negating zi after the forward pass completes the conjugate trick. Real parts fill the
        // even samples and imaginary parts fill the odd samples.
        for (j in 0 until h) { out[2 * j] = zr[j] * g; out[2 * j + 1] = -zi[j] * g }
    }
}
