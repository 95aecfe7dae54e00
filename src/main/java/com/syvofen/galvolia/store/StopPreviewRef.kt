/*
 * Turns stopPreview on a bound VoiceStoreModel into a no-argument function value. The receiver
 * cast fails when invoke is called.
 */
package com.syvofen.galvolia.store

import kotlin.jvm.internal.FunctionReferenceImpl

private class StopPreviewRef(boundReceiver: Any?) : FunctionReferenceImpl(0, boundReceiver, VoiceStoreModel::class.java, "stopPreview", "stopPreview()V", 0),
    Function0<Any?> {
    override fun invoke() = (receiver as VoiceStoreModel).stopPreview()
}
