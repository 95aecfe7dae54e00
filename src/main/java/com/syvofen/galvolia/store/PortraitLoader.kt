/*
 * Holds a suspending load action, and each run call invokes it once.
 */
package com.syvofen.galvolia.store

internal class PortraitLoader(
    private val load: suspend () -> Unit,
) {
    suspend fun run() {
        load()
    }
}
