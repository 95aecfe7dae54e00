/*
 * Delays samples by d, keeping state across calls: for d=2, inputs 1,2,3 give outputs 0,0,1.
 */
package com.syvofen.galvolia

/** 延迟线（d==0 时直通）。 */
class FDelay(private val d: Int) {
    private val buf = FloatArray(maxOf(1, d))
    private var p = 0
    fun process(x: FloatArray, y: FloatArray) {
        if (d == 0) { System.arraycopy(x, 0, y, 0, x.size); return }
        for (i in x.indices) { val v = buf[p]; buf[p] = x[i]; y[i] = v; p++; if (p == d) p = 0 }
    }
    fun reset() { buf.fill(0f); p = 0 }
}
