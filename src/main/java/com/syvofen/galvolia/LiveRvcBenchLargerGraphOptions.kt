/*
 * A function object that asks LiveRvc.prepareLargerGraphOpts for session options each time it
 * runs.
 */
package com.syvofen.galvolia

import ai.onnxruntime.OrtSession

class LiveRvcBenchLargerGraphOptions(
    private val rvc: LiveRvc,
) : () -> OrtSession.SessionOptions {
    override fun invoke(): OrtSession.SessionOptions = rvc.prepareLargerGraphOpts()
}
