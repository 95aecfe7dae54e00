/*
 * Supplies ONNX Runtime session options on each call via LiveRvc.hotSwapOpts.
 */
package com.syvofen.galvolia

import ai.onnxruntime.OrtSession

class LiveRvcHotSwapOptions(
    private val rvc: LiveRvc,
) : () -> OrtSession.SessionOptions {
    override fun invoke(): OrtSession.SessionOptions = rvc.hotSwapOpts()
}
