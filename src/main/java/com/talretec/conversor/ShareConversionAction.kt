/*
 * Opens the share intent from FileHelper for a history item's file when invoked as a callback. It
 * does nothing if the file is gone.
 */
package com.talretec.conversor

import android.content.Context
import java.io.File

internal class ShareConversionAction(
    private val item: ConversionItem,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        shareItem()
    }

    private fun shareItem() {
        val file = File(item.localPath)
        if (file.exists()) {
            context.startActivity(FileHelper.shareFileIntent(context, file))
        }
    }
}
