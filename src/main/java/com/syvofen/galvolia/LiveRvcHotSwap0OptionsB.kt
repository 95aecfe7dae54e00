/*
 * A function object that returns a fresh call to LiveRvc.hotSwap0Opts each time.
 */
package com.syvofen.galvolia

import ai.onnxruntime.OrtSession

class LiveRvcHotSwap0OptionsB(
    private val rvc: LiveRvc,
) : () -> OrtSession.SessionOptions {
    override fun invoke(): OrtSession.SessionOptions = rvc.hotSwap0Opts()
}
