/*
 * Hands out ONNX Runtime session options by calling LiveRvc.prepareLargerGraphOpts on every
 * invocation.
 */
package com.syvofen.galvolia

import ai.onnxruntime.OrtSession

class LiveRvcLargerGraphOptions(
    private val rvc: LiveRvc,
) : () -> OrtSession.SessionOptions {
    override fun invoke(): OrtSession.SessionOptions = rvc.prepareLargerGraphOpts()
}
