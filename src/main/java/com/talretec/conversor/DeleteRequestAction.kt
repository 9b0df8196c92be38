/*
 * Marks an item for deletion by storing it in the shared deleteTarget state.
 */
package com.talretec.conversor

import androidx.compose.runtime.MutableState

internal class DeleteRequestAction(
    private val item: ConversionItem,
    private val deleteTarget: MutableState<ConversionItem?>
) : () -> Unit {
    override fun invoke() {
        deleteTarget.value = item
    }
}
