/*
 * Supplies ONNX Runtime session options on each call via LiveRvc.hotSwap0Opts.
 */
package com.syvofen.galvolia

import ai.onnxruntime.OrtSession

class LiveRvcHotSwap0OptionsA(
    private val rvc: LiveRvc,
) : () -> OrtSession.SessionOptions {
    override fun invoke(): OrtSession.SessionOptions = rvc.hotSwap0Opts()
}
