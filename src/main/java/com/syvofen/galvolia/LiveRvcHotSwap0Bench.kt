/*
 * Fixes a backend name and the ph, pi and pf arrays, so hotSwap0Bench takes only a VocPath;
 * results may be null.
 */
package com.syvofen.galvolia

class LiveRvcHotSwap0Bench(
    private val rvc: LiveRvc,
    private val liveBackend: String,
    private val ph: FloatArray,
    private val pi: LongArray,
    private val pf: FloatArray,
) : (LiveRvc.VocPath) -> Long? {
    override fun invoke(v: LiveRvc.VocPath): Long? =
        rvc.hotSwap0Bench(liveBackend, ph, pi, pf, v)
}
