/*
 * Models what a viewer can show: a loading state, an error message, or content decoded from one
 * file type, such as page bitmaps, sections, sheets, slides or plain text.
 */
package com.talretec.conversor

import android.graphics.Bitmap

sealed class ViewerContent {
    object Loading : ViewerContent()
    data class Error(val message: String) : ViewerContent()
    data class ImageContent(val bitmap: Bitmap) : ViewerContent()
    data class PdfPages(val bitmaps: List<Bitmap>) : ViewerContent()
    data class WordContent(val sections: List<WordSection>) : ViewerContent()
    data class ExcelContent(val sheets: List<ExcelSheet>) : ViewerContent()
    data class TextContent(val text: String) : ViewerContent()
    data class PptxContent(val slides: List<PptxSlide>) : ViewerContent()
}
