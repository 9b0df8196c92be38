/*
 * Builds a click callback that sets the current page to pageIndex.
 */
package com.talretec.conversor

import androidx.compose.runtime.MutableState

internal fun PdfCreatePageAction(pageIndex: Int, curPage: MutableState<Int>): () -> Unit = {
    curPage.value = pageIndex
}
