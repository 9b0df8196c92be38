package com.talretec.conversor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.tasks.await
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import java.io.File
import java.io.FileOutputStream

object PdfToExcelConverter {

    suspend fun convert(context: Context, uri: Uri): ConversionResult {
        return try {
            val inputStream = context.contentResolver.openInputStream(uri)
                ?: return ConversionResult.Error("No se pudo abrir el archivo")

            // PdfRenderer needs a seekable file descriptor, so the content stream is first copied
            // to a cache file. The copy is deleted, and the renderer and its descriptor closed, also
            // when copying, rendering or OCR fails.
            val tempFile = File(context.cacheDir, "pdf_xls_${System.currentTimeMillis()}.pdf")
            try {
                FileOutputStream(tempFile).use { outputStream ->
                    inputStream.use { it.copyTo(outputStream) }
                }

                val fileDescriptor = ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY)
                fileDescriptor.use { PdfRenderer(fileDescriptor).use { renderer ->
                    val pageCount = renderer.pageCount

                    val workbook = XSSFWorkbook()
                    val boldStyle = workbook.createCellStyle().apply {
                        setFont(workbook.createFont().apply { setBold(true) })
                    }
                    val textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

                    // The recognizer is closed once every page has been read.
                    textRecognizer.use { for (pageIndex in 0 until pageCount) {
                        val page = renderer.openPage(pageIndex)
                        // Twice the page size in pixels gives OCR more detail. With no transform, render
                        // stretches the page to fill the bitmap, drawn over white as the renderer leaves
                        // unpainted areas transparent.
                        val bitmap = Bitmap.createBitmap(
                            page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888
                        )
                        bitmap.eraseColor(Color.WHITE)
                        // Only one page may be open at a time, so it is closed before the next one is
                        // opened, and before the renderer when rendering fails.
                        try {
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        } finally {
                            page.close()
                        }

                        val image = InputImage.fromBitmap(bitmap, 0)
                        val result = textRecognizer.process(image).await()
                        bitmap.recycle()

                        // Pages with no recognized text get no sheet.
                        if (result.text.isBlank()) continue

                        val sheet = workbook.createSheet("Página ${pageIndex + 1}")
                        var rowIndex = 0

                        val titleRow = sheet.createRow(rowIndex++)
                        titleRow.createCell(0).apply {
                            setCellValue("Página ${pageIndex + 1}")
                            cellStyle = boldStyle
                        }
                        // Leave an empty row below the title
                        rowIndex++

                        for (line in result.text.lines()) {
                            if (line.isBlank()) continue
                            val row = sheet.createRow(rowIndex++)
                            // Splits on a tab or on two or more spaces, so single-spaced words stay in one
                            // cell: "Total  12\t5" gives "Total", "12", "5".
                            val cells = line.split(Regex("\\t|  +"))
                            cells.forEachIndexed { colIndex, cellText ->
                                row.createCell(colIndex).setCellValue(cellText.trim())
                            }
                        }

                        // The title row always exists, so maxOf never sees an empty sequence. lastCellNum
                        // is one past the last cell index.
                        val maxCols = sheet.asSequence()
                            .maxOf { it.lastCellNum.toInt() }
                        // Autosizing measures text with java.awt font classes, which Android lacks; there
                        // the columns keep their default width.
                        try {
                            for (col in 0 until maxCols.coerceAtLeast(1)) {
                                sheet.autoSizeColumn(col)
                            }
                        } catch (e: LinkageError) {}
                    } }

                    val outputFile = FileHelper.createOutputFile(context, "convertido", "xlsx")
                    FileOutputStream(outputFile).use { fos ->
                        workbook.write(fos)
                    }
                    workbook.close()

                    ConversionResult.Success(outputFile)
                } }
            } finally {
                tempFile.delete()
            }
        } catch (e: Exception) {
            ConversionResult.Error(e.message ?: "Error al convertir PDF a Excel")
        }
    }
}
