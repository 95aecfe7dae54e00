/*
 * Turns loadCatalog on a bound VoiceStoreModel into a no-argument function value.
 */
package com.syvofen.galvolia.store

import kotlin.jvm.internal.FunctionReferenceImpl

private class LoadCatalogRef(boundReceiver: Any?) : FunctionReferenceImpl(
    0,
    boundReceiver,
    VoiceStoreModel::class.java,
    "loadCatalog",
    "loadCatalog()V",
    0
), Function0<Any?> {
    /**
     * The cast throws if the bound receiver is not a VoiceStoreModel.
     */
    override fun invoke() = (receiver as VoiceStoreModel).loadCatalog()
}
