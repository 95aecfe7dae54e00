/*
 * Adapts the view model's live bench run into a no-argument callback object.
 */
package com.syvofen.galvolia.store

import com.syvofen.galvolia.MainViewModel

internal class RuntimePanelRunLiveBench(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() { viewModel.runLiveBench() }
}
