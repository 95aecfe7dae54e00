/*
 * Exposes model.requireModelsIdle as a plain function value with no arguments.
 */
package com.syvofen.galvolia.store

internal class RequireModelsIdle(
    private val model: VoiceStoreModel,
) : () -> Unit {
    override fun invoke() = model.requireModelsIdle()
}
