/*
 * Fixes a backend name and the ph, pi and pf arrays, so benchGraph takes only a VocPath;
 * results may be null.
 */
package com.syvofen.galvolia

class LiveRvcGraphBench(
    private val rvc: LiveRvc,
    private val liveBackend: String,
    private val ph: FloatArray,
    private val pi: LongArray,
    private val pf: FloatArray,
) : (LiveRvc.VocPath) -> Long? {
    override fun invoke(v: LiveRvc.VocPath): Long? =
        rvc.benchGraph(liveBackend, ph, pi, pf, v)
}
