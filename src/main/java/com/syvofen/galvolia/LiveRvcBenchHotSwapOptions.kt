/*
 * A function object that returns a fresh call to LiveRvc.hotSwapOpts each time.
 */
package com.syvofen.galvolia

import ai.onnxruntime.OrtSession

class LiveRvcBenchHotSwapOptions(
    private val rvc: LiveRvc,
) : () -> OrtSession.SessionOptions {
    override fun invoke(): OrtSession.SessionOptions = rvc.hotSwapOpts()
}
