/*
 * Computes a type-I cosine transform of m+1 samples through one real FFT of length m, using
 * scratch arrays and sine and cosine tables kept per instance, so one instance serves one call at
 * a time.
 */
package galvolia.core

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

internal class Dct1(val m: Int) {
    private val realFft: RealFft
    private val reordered: DoubleArray
    private val realPart: DoubleArray
    private val imagPart: DoubleArray
    private val sinT: DoubleArray
    private val cosT: DoubleArray

    init {
        require(m >= 4 && m % 2 == 0)
        realFft = RealFft(m)
        reordered = DoubleArray(m)
        realPart = DoubleArray(m / 2 + 1)
        imagPart = DoubleArray(m / 2 + 1)
        sinT = DoubleArray(m) { sin(PI * it / m) }
        cosT = DoubleArray(m) { cos(PI * it / m) }
    }

    /**
     * Reads x[0..m] and writes out[0..m]; even outputs are the FFT real parts, odd outputs come
     * from the running sum below.
     */
    fun transform(x: DoubleArray, out: DoubleArray) {
        val first = x[0]
        val last = x[m]
        reordered[0] = 0.5 * (first + last)
        var oddSum = 0.0
        for (i in 1 until m) {
            val left = x[i]
            val right = x[m - i]
            val difference = left - right
            // Folding each pair i and m-i into one value lets a length-m real FFT cover all m+1
            // points.
            reordered[i] = 0.5 * (left + right) - sinT[i] * difference
            oddSum += difference * cosT[i]
        }
        realFft.forward(reordered, realPart, imagPart)
        val evenDc = 0.5 * (first - last)
        for (i in 0..m / 2) out[2 * i] = realPart[i]
        out[1] = evenDc + 0.5 * oddSum
        // Odd outputs follow from a running sum over the imaginary parts
        for (i in 1 until m / 2) {
            // Each step removes twice the next imaginary part; for example, out[3] uses oddSum
            // minus 2·imagPart[1].
            oddSum -= 2.0 * imagPart[i]
            out[2 * i + 1] = evenDc + 0.5 * oddSum
        }
    }
}
