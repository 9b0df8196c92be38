package com.talretec.conversor

import android.content.Context
import android.net.Uri

/** Hands the file to the converter for the (source, target) pair of format ids. */
suspend fun runConversion(context: Context, uri: Uri, from: String, to: String): ConversionResult =
    when (from to to) {
        "pdf" to "image" -> PdfToImageConverter.convert(context, uri)
        "pdf" to "excel" -> PdfToExcelConverter.convert(context, uri)
        "image" to "pdf" -> ImageToPdfConverter.convert(context, uri)
        "image" to "word" -> ImagenToWordConverter.convert(context, uri)
        "txt" to "pdf" -> TxtToPdfConverter.convert(context, uri)
        "html" to "pdf" -> HtmlToPdfConverter.convert(context, uri)
        "word" to "pdf" -> WordToPdfConverter.convert(context, uri)
        "word" to "excel" -> WordToExcelConverter.convert(context, uri)
        "word" to "pptx" -> WordToPptxConverter.convert(context, uri)
        "excel" to "pdf" -> ExcelToPdfConverter.convert(context, uri)
        "excel" to "pptx" -> ExcelToPptxConverter.convert(context, uri)
        "pptx" to "pdf" -> PptxToPdfConverter.convert(context, uri)
        "pptx" to "word" -> PptxToWordConverter.convert(context, uri)
        "pptx" to "excel" -> PptxToExcelConverter.convert(context, uri)
        else -> ConversionResult.Error("Conversión no soportada")
    }
