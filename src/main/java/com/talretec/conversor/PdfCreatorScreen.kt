/*
 * Builds an on-device editor where the user lays out text, freehand strokes, rectangles, circles,
 * lines, images and a hand-drawn signature on one or more pages, then writes them to a PDF file
 * with iText. All editing state lives in PdfCreatorScreen as MutableState holders: the UI reads
 * them through delegated vars, and the raw holders go to PdfPageWorkspace, its gesture handlers
 * and the background coroutines, which read and write the current value. Every element stores its
 * position and size as fractions of the page width and height. toScreenX/toScreenY multiply them
 * by the canvas size in pixels for display, and savePdf multiplies them by the page size in points
 * and flips y, because the PDF origin is bottom-left. Picked images are decoded on the IO
 * dispatcher and added on the main thread, and saving also runs on IO before it reports back on
 * Main.
 */
package com.talretec.conversor

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Paint
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talretec.conversor.ui.theme.backgroundPrimary
import com.talretec.conversor.ui.theme.backgroundSurface
import com.talretec.conversor.ui.theme.orangeAccent
import com.talretec.conversor.ui.theme.textMuted
import com.talretec.conversor.ui.theme.textPrimary
import java.io.File
import kotlin.random.Random
import androidx.compose.foundation.lazy.LazyRow
import kotlinx.coroutines.launch
import android.content.Context
import android.net.Uri
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.itextpdf.io.image.ImageDataFactory
import com.itextpdf.kernel.colors.DeviceRgb
import com.itextpdf.kernel.font.PdfFontFactory
import com.itextpdf.kernel.geom.PageSize
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfWriter
import com.itextpdf.kernel.pdf.canvas.PdfCanvas
import com.itextpdf.kernel.pdf.xobject.PdfImageXObject
import java.io.ByteArrayOutputStream
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.IntOffset
import com.talretec.conversor.ui.theme.bebasNeue

// ══════════════════════════════════════════════════════════════════
// EL NOTEPAD REINVENTADO
// ══════════════════════════════════════════════════════════════════

@Composable
fun PdfCreatorScreen(onBack: () -> Unit) {
    // The context is used to read picked images, build the share URI, start the share chooser and
    // create and open the output file.
    val ctx     = LocalContext.current
    // Coroutines launched from this scope (image loading and saving) are tied to this composable
    // and are cancelled when it leaves the composition.
    val scope   = rememberCoroutineScope()
    // Most states are kept twice: the holder (the …S name) is handed to code that outlives a
    // single composition, such as gesture handlers and coroutines, and the delegated var is used
    // in UI lambdas. Editing starts with one page whose index is 0, and page deletion renumbers
    // pages so that each page's index matches its list position.
    val pagesS          = remember { mutableStateOf(listOf(PdfPage(0))) }; var pages by pagesS
    // curPage is a list position into pages, and elements are tied to a page by comparing their
    // pageIndex with it.
    val curPageS        = remember { mutableStateOf(0) }; var curPage by curPageS
    // The elements of every page share one list. List order is paint order on the canvas and in
    // the PDF, so later entries cover earlier ones, and the Fondo/Frente buttons change layering
    // by moving entries within this list.
    val elementsS       = remember { mutableStateOf(emptyList<CreatorElement>()) }; var elements by elementsS
    // Next element id. Every creation path reads it and then increments it, so ids stay unique
    // even after elements are deleted or reordered.
    val nextIdS         = remember { mutableStateOf(1) }; var nextId by nextIdS
    val toolS           = remember { mutableStateOf(CreatorTool.TEXT) }; var tool by toolS
    val selColorS       = remember { mutableStateOf(Color.Black) }; var selColor by selColorS
    // Stroke width in screen pixels. The toolbar offers 1, 3 and 6, and the PDF export halves it.
    val selStrokeS      = remember { mutableStateOf(3f) }; var selStroke by selStrokeS
    // Canvas size in pixels, written by onSizeChanged. It is 0 before the first layout, and the
    // ratio helpers return 0 in that case instead of dividing by zero.
    val canvasWS        = remember { mutableStateOf(0f) }
    val canvasHS        = remember { mutableStateOf(0f) }
    // Start and current point of a shape drag, in canvas pixels. When both are non-null the
    // workspace draws a live preview.
    val dragStartS      = remember { mutableStateOf<Offset?>(null) }; var dragStart by dragStartS
    val dragCurS        = remember { mutableStateOf<Offset?>(null) }; var dragCur by dragCurS
    // Points of the freehand stroke in progress, in canvas pixels, drawn as a preview until it
    // becomes an element.
    val curPathS        = remember { mutableStateOf(emptyList<Offset>()) }; var curPath by curPathS
    // Id of the selected element, or -1 for none. The selection toolbar appears only when it is 0
    // or more.
    val selIdS          = remember { mutableStateOf(-1) }; var selId by selIdS
    // Non-null while the inline text editor is open. It carries the draft text, its formatting and
    // its position ratios.
    val inlineTextStateS = remember { mutableStateOf<InlineTextState?>(null) }; var inlineTextState by inlineTextStateS
    // Id of the text element being edited, or -1 when the editor will create a new element on
    // commit.
    val editingTextIdS  = remember { mutableStateOf(-1) }; var editingTextId by editingTextIdS
    var showSignDialog  by remember { mutableStateOf(false) }
    var showBgDialog    by remember { mutableStateOf(false) }
    var showSizeDialog  by remember { mutableStateOf(false) }
    // signPaths holds finished signature strokes and signCurrent holds the stroke under the
    // finger, both in pixels of the signature box.
    var signPaths       by remember { mutableStateOf(emptyList<List<Offset>>()) }
    var signCurrent     by remember { mutableStateOf(emptyList<Offset>()) }
    // True while a save is running. It disables the save button and is passed to the save helpers
    // to clear.
    val isProcessingS   = remember { mutableStateOf(false) }; var isProcessing by isProcessingS
    // Non-null after a successful save, which shows the share row with this file's name.
    val outputFileS     = remember { mutableStateOf<File?>(null) }; var outputFile by outputFileS
    // An empty string means no error. savePdf clears it at the start of each attempt.
    val errorMsgS       = remember { mutableStateOf("") }; var errorMsg by errorMsgS

    // GetContent returns a null Uri when the user backs out of the picker, and onImagePicked
    // ignores that case.
    val imgPick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onImagePicked(scope, ctx, elementsS, nextIdS, curPageS, uri)
    }

    // Passes the holders rather than the current values, because the save coroutine runs after
    // this composition and must write its results back into live state.
    fun savePdf() {
        scope.savePdf(isProcessingS, errorMsgS, outputFileS, ctx, pagesS, elementsS)
    }

    // From top to bottom, the bottom bar stacks the share row after a save, any error text, the
    // toolbar for the selected element, and the add-page and save buttons.
    val bottomBar: @Composable () -> Unit = {
        Column(Modifier.fillMaxWidth().background(backgroundSurface.copy(0.98f)).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(0.dp)) {
            // The share intent attaches the file as EXTRA_STREAM through FileHelper.getShareUri
            // and adds FLAG_GRANT_READ_URI_PERMISSION so the receiving app can read that URI.
            if (outputFile!=null) { Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0xFF0F3320)).padding(12.dp),verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(10.dp)){Text("✅",fontSize=16.sp);Column(Modifier.weight(1f)){Text("PDF creado",fontSize=13.sp,color=Color(0xFF4CAF50),fontWeight=FontWeight.Bold);Text(outputFile!!.name,fontSize=9.sp,color=textMuted,maxLines=1)};Button(onClick={val intent=Intent(Intent.ACTION_SEND).apply{type="application/pdf";putExtra(Intent.EXTRA_STREAM,FileHelper.getShareUri(ctx,outputFile!!));addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)};ctx.startActivity(Intent.createChooser(intent,"Compartir"))},shape=RoundedCornerShape(8.dp),colors=ButtonDefaults.buttonColors(containerColor=orangeAccent),contentPadding=PaddingValues(12.dp,6.dp)){Text("🔗 Compartir",fontSize=10.sp,fontWeight=FontWeight.Medium)}} }
            if (errorMsg.isNotEmpty()) Text(errorMsg,fontSize=11.sp,color=Color(0xFFE53935))
            // selEl is null and selIdx is -1 when selId no longer matches any element in the list.
            if (selId>=0) {
                val selEl=elements.firstOrNull{it.id==selId}; val selIdx=elements.indexOfFirst{it.id==selId}
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(backgroundPrimary).padding(horizontal=10.dp,vertical=6.dp),horizontalArrangement=Arrangement.spacedBy(6.dp),verticalAlignment=Alignment.CenterVertically){
                    // The label names the kind of the selected element, with "Sel." when no
                    // element matches.
                    val label=when(selEl){is CreatorElement.TextEl->"Texto";is CreatorElement.DrawEl->"Trazo";is CreatorElement.RectEl->"Rect.";is CreatorElement.CircleEl->"Círculo";is CreatorElement.LineEl->"Línea";is CreatorElement.ImageEl->"Imagen";is CreatorElement.SignEl->"Firma";else->"Sel."}
                    Text(label,fontSize=10.sp,color=textMuted)
                    // Copies every text property into a fresh InlineTextState and records the id
                    // in editingTextId, so that commitText replaces this element instead of adding
                    // a new one.
                    if (selEl is CreatorElement.TextEl) Box(Modifier.height(28.dp).clip(RoundedCornerShape(7.dp)).background(orangeAccent.copy(0.2f)).clickable{editingTextId=selId;inlineTextState=InlineTextState(selEl.text,selEl.fontSize,selEl.bold,selEl.italic,selEl.underline,selEl.font,selEl.align,selEl.color,selEl.bgColor,selEl.xRatio,selEl.yRatio)}.padding(horizontal=8.dp),contentAlignment=Alignment.Center){Text("✏️ Editar",fontSize=10.sp,color=orangeAccent,fontWeight=FontWeight.Bold)}
                    Spacer(Modifier.weight(1f))
                    // Moves the element to index 0 of the whole list, so it is painted first. For
                    // example, [a, b, c] with c selected becomes [c, a, b]. The button is disabled
                    // when the element is already first.
                    Box(Modifier.height(30.dp).clip(RoundedCornerShape(8.dp)).background(backgroundSurface).clickable(enabled=selIdx>0){if(selIdx>0){elements=elements.toMutableList().apply{val moved=removeAt(selIdx);add(0,moved)}}}.padding(horizontal=8.dp),contentAlignment=Alignment.Center){Text("⬇ Fondo",fontSize=10.sp,color=if(selIdx>0)textPrimary else textMuted)}
                    // Moves the element to the end of the list so it is painted last, on top. The
                    // button is disabled when the element is already last.
                    Box(Modifier.height(30.dp).clip(RoundedCornerShape(8.dp)).background(backgroundSurface).clickable(enabled=selIdx<elements.lastIndex){if(selIdx<elements.lastIndex){elements=elements.toMutableList().apply{val moved=removeAt(selIdx);add(moved)}}}.padding(horizontal=8.dp),contentAlignment=Alignment.Center){Text("⬆ Frente",fontSize=10.sp,color=if(selIdx<elements.lastIndex)textPrimary else textMuted)}
                    // Removes the element by id and clears the selection, so the toolbar
                    // disappears.
                    Box(Modifier.size(30.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFF3D0F0F)).clickable{elements=elements.filter{it.id!=selId};selId=-1},contentAlignment=Alignment.Center){Text("🗑",fontSize=13.sp)}
                }
            }
            // ── Action row ────────────────────────────────────────
            Row(Modifier.fillMaxWidth().padding(start=16.dp,top=8.dp,end=16.dp,bottom=12.dp),horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.Top){
                // Add page button
                Button(onClick={val newIdx=pages.size;pages=pages+PdfPage(newIdx);curPage=newIdx},
                    modifier=Modifier.weight(1f).height(50.dp),shape=RoundedCornerShape(12.dp),
                    colors=ButtonDefaults.buttonColors(containerColor=backgroundSurface),
                    border=androidx.compose.foundation.BorderStroke(1.dp,Color.White.copy(0.1f))){
                    // Icon above label, both centred inside the add-page button. The button itself
                    // appends a page with the next index and switches to it.
                    Column(horizontalAlignment=Alignment.CenterHorizontally,verticalArrangement=Arrangement.Center){
                        Text("📑",fontSize=14.sp)
                        Text("+ Página",fontSize=8.sp,color=textPrimary)
                    }
                }
                // Save PDF button
                Button(onClick={ savePdf() },
                    modifier=Modifier.weight(2f).height(50.dp),enabled=!isProcessing,shape=RoundedCornerShape(12.dp),colors=ButtonDefaults.buttonColors(containerColor=orangeAccent)){
                    // The button content gets the processing holder so it can reflect a running
                    // save.
                    PdfCreateButtonContent(isProcessingS)
                }
            }
        }
    }

    // The header, page strip and settings bar take their natural height, and the workspace fills
    // the rest above the bottom bar.
    Scaffold(
        bottomBar = bottomBar,
        containerColor = backgroundPrimary,
        content = { p ->
            Column(Modifier.fillMaxSize().padding(p)) {
                // compact = false gives the larger title and the default padding of 24 dp
                // horizontal and 16 dp vertical.
                StandardScreenHeader(
                    title = "Gestor de Libros",
                    onBack = onBack,
                    compact = false
                )
                // ── Page strip header ──────────────────────────────────
                Row(Modifier.fillMaxWidth().background(Color(0xFF12122A)).padding(horizontal=8.dp,vertical=5.dp),verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(4.dp)){
                    // Steps to the previous page and does nothing on the first page.
                    Button(onClick={if(curPage>0)curPage--},modifier=Modifier.size(28.dp),shape=RoundedCornerShape(6.dp),colors=ButtonDefaults.buttonColors(containerColor=backgroundSurface),contentPadding=PaddingValues(0.dp)){Text("←",fontSize=12.sp)}
                    // Page tabs
                    LazyRow(Modifier.weight(1f),horizontalArrangement=Arrangement.spacedBy(3.dp)){
                        // Item keys come from each page's stored index and fall back to the list
                        // position when the key function returns null.
                        val keyFn = PdfCreatorIndexedKeyFunction({ _, pg -> (pg as PdfPage).index }, pages)
                        items(pages.size, key = { i -> keyFn(i) ?: i }, contentType = PdfCreatorIndexedContentTypeFunction(pages)) { i -> val page = pages[i]
                            // Tabs are compared by list position, which equals the page index
                            // because deletions renumber pages.
                            val isCur = i==curPage
                            Box(Modifier.height(26.dp).clip(RoundedCornerShape(6.dp)).background(if(isCur)orangeAccent else backgroundSurface).border(1.dp,if(isCur)orangeAccent else Color.White.copy(0.07f),RoundedCornerShape(6.dp)).clickable(onClick=PdfCreatePageAction(i,curPageS)).padding(horizontal=8.dp),contentAlignment=Alignment.Center){
                                Row(verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(4.dp)){
                                    // Page numbers are shown 1-based, so position 0 reads "1".
                                    Text("${i+1}",fontSize=10.sp,color=if(isCur) Color(0xFF0A0A1A) else textPrimary,fontWeight=FontWeight.Bold)
                                    // Short label of the page size, shown under the number at a
                                    // tiny font size.
                                    Text(page.pageSize.label,fontSize=6.sp,color=if(isCur)Color(0xFF0A0A1A)else textMuted)
                                    // The "×" only appears when there is more than one page, so at
                                    // least one page always remains. Pages are matched by their
                                    // stored index, not by list position. The pages after it and
                                    // their elements move down one index, and curPage is clamped
                                    // to the new last page.
                                    if(pages.size>1) Text("×",fontSize=8.sp,color=if(isCur)Color(0xFF0A0A1A)else Color(0xFFEF767A),modifier=Modifier.clickable{elements=elements.filter{it.pageIndex!=i}.map{if(it.pageIndex>i)it.withPage(it.pageIndex-1)else it};pages=pages.filter{it.index!=i}.mapIndexed{n,pg->pg.copy(index=n)};if(curPage>=pages.size)curPage=(pages.size-1).coerceAtLeast(0)})
                                }
                            }
                        }
                        // Add page button in strip
                        item{Box(Modifier.height(26.dp).clip(RoundedCornerShape(6.dp)).background(backgroundSurface).clickable{val n=pages.size;pages=pages+PdfPage(n);curPage=n}.padding(horizontal=8.dp),contentAlignment=Alignment.Center){Text("+",fontSize=12.sp,color=textPrimary)}}
                    }
                    // Total number of pages in the document.
                    Text("${pages.size} pág",fontSize=8.sp,color=textMuted)
                    // Count of elements on the current page only, not on the whole document.
                    Text("${elements.count{it.pageIndex==curPage}} el",fontSize=8.sp,color=textMuted)
                    // Steps to the next page and stops at the last one.
                    Button(onClick={if(curPage<pages.size-1)curPage++},modifier=Modifier.size(28.dp),shape=RoundedCornerShape(6.dp),colors=ButtonDefaults.buttonColors(containerColor=backgroundSurface),contentPadding=PaddingValues(0.dp)){Text("→",fontSize=12.sp)}
                }
                // Page settings bar
                Row(Modifier.fillMaxWidth().background(backgroundSurface).padding(horizontal=8.dp,vertical=3.dp),verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(4.dp)){
                    // Falls back to the text "Media" if curPage is out of range for the page list.
                    Button(onClick={showSizeDialog=true},shape=RoundedCornerShape(6.dp),colors=ButtonDefaults.buttonColors(containerColor=backgroundPrimary),contentPadding=PaddingValues(8.dp,3.dp)){Text("📏 ${pages.getOrNull(curPage)?.pageSize?.label?:"Media"}",fontSize=8.sp)}
                    Button(onClick={showBgDialog=true},shape=RoundedCornerShape(6.dp),colors=ButtonDefaults.buttonColors(containerColor=backgroundPrimary),contentPadding=PaddingValues(8.dp,3.dp)){
                        // The swatch shows the current page's background, or white when curPage
                        // has no page.
                        val bgc=pages.getOrNull(curPage)?.bgColor?:Color.White
                        Box(Modifier.size(10.dp).clip(CircleShape).background(bgc).border(0.5.dp,Color.Gray,CircleShape))
                        Text(" Fondo",fontSize=8.sp)
                    }
                    // The spacer pushes the undo and clear buttons to the right edge.
                    Spacer(Modifier.weight(1f))
                    // Undo (remove last element on this page)
                    val curPageEls = elements.filter{it.pageIndex==curPage}
                    // Removes the last element of this page in list order, which is the topmost
                    // one and not necessarily the newest, since Fondo/Frente reorder the list.
                    // curPageEls is captured when the bar composes.
                    Button(onClick={if(curPageEls.isNotEmpty()){val le=curPageEls.last();elements=elements.filter{it.id!=le.id};selId=-1}},enabled=curPageEls.isNotEmpty(),shape=RoundedCornerShape(6.dp),colors=ButtonDefaults.buttonColors(containerColor=backgroundSurface),contentPadding=PaddingValues(8.dp,3.dp)){Text("↩ Atrás",fontSize=8.sp)}
                    // Removes every element of the current page. The selection is cleared even
                    // when the page was already empty.
                    Button(onClick={if(curPageEls.isNotEmpty())elements=elements.filter{it.pageIndex!=curPage};selId=-1},enabled=curPageEls.isNotEmpty(),shape=RoundedCornerShape(6.dp),colors=ButtonDefaults.buttonColors(containerColor=backgroundSurface),contentPadding=PaddingValues(8.dp,3.dp)){Text("🧹 Pág",fontSize=8.sp)}
                }
                // ── Workspace ──────────────────────────────────────────
                PdfPageWorkspace(
                    modifier=Modifier.weight(1f).fillMaxWidth(),
                    page=pages[curPage.coerceIn(0,pages.size-1)],
                    pIdx=curPage,
                    totalPages=pages.size,
                    elements=elements,
                    inlineTextState=inlineTextState,
                    editingTextId=editingTextId,
                    selId=selId,
                    sTool=tool,
                    sColor=selColor,
                    sStroke=selStroke,
                    curPath=curPath,
                    dragStart=dragStart,
                    dragCur=dragCur,
                    nextId=nextId,
                    onElementsChange={ elements=it },
                    onShowText={ tool=CreatorTool.TEXT },
                    onShowImage={ imgPick.launch("image/*") },
                    onShowSign={ showSignDialog=true },
                    onShowBg={ showBgDialog=true },
                    onShowSize={ showSizeDialog=true },
                    onSelIdChange={ selId=it },
                    onEditingTextIdChange={ editingTextId=it },
                    onInlineTextChange={ inlineTextState=it },
                    onCurPathChange={ curPath=it },
                    onDragStartChange={ dragStart=it },
                    onDragCurChange={ dragCur=it },
                    toolS=toolS, selColorS=selColorS, selStrokeS=selStrokeS, canvasWS=canvasWS, canvasHS=canvasHS,
                    elementsS=elementsS, curPageS=curPageS, selIdS=selIdS, editingTextIdS=editingTextIdS,
                    inlineTextStateS=inlineTextStateS, curPathS=curPathS, nextIdS=nextIdS, dragStartS=dragStartS, dragCurS=dragCurS
                )
            }
        }
    )

    // The signature strokes are rasterised into a 400×160 bitmap, scaled to fit with a 10 px margin
    if (showSignDialog) {
        // Dismissing or cancelling discards the strokes. On confirm, the strokes are scaled
        // separately in x and y to fill a 400×160 transparent bitmap with a 10 px margin. For
        // example, points spanning x 50–250 and y 20–100 give sx = 380/200 = 1.9 and sy = 140/80 =
        // 1.75, so (50,20) maps to (10,10) and (250,100) to (390,150). If every point shares one x
        // or one y, that scale is 1. Strokes of a single point are not drawn.
        AlertDialog(onDismissRequest={showSignDialog=false;signPaths=emptyList()},
            confirmButton={Button(onClick={if(signPaths.isNotEmpty()){val bmpW=400;val bmpH=160;val bmp=Bitmap.createBitmap(bmpW,bmpH,Bitmap.Config.ARGB_8888);val c=android.graphics.Canvas(bmp);c.drawColor(android.graphics.Color.TRANSPARENT,android.graphics.PorterDuff.Mode.CLEAR);val p=Paint().apply{color=android.graphics.Color.BLACK;strokeWidth=4f;style=Paint.Style.STROKE;isAntiAlias=true;strokeCap=Paint.Cap.ROUND;strokeJoin=Paint.Join.ROUND};val allX=signPaths.flatten().map{it.x};val allY=signPaths.flatten().map{it.y};val minX=allX.minOrNull()?:0f;val maxX=allX.maxOrNull()?:bmpW.toFloat();val minY=allY.minOrNull()?:0f;val maxY=allY.maxOrNull()?:bmpH.toFloat();val sx=if(maxX>minX)(bmpW-20f)/(maxX-minX) else 1f;val sy=if(maxY>minY)(bmpH-20f)/(maxY-minY) else 1f;signPaths.forEach{stroke->if(stroke.size>1){val path=android.graphics.Path();path.moveTo((stroke.first().x-minX)*sx+10f,(stroke.first().y-minY)*sy+10f);stroke.drop(1).forEach{pt->path.lineTo((pt.x-minX)*sx+10f,(pt.y-minY)*sy+10f)};c.drawPath(path,p)}};
                // Adds the signature on the current page with the next id. The dialog closes and
                // resets whether or not anything was drawn, and an empty signature adds nothing.
                elements=elements+CreatorElement.SignEl(nextId++,curPage,bmp,0.5f,0.85f)}
                showSignDialog=false;signPaths=emptyList();signCurrent=emptyList()},colors=ButtonDefaults.buttonColors(containerColor=orangeAccent),shape=RoundedCornerShape(10.dp)){Text("Insertar firma")}},
            dismissButton={TextButton(onClick={showSignDialog=false;signPaths=emptyList()}){Text("Cancelar",color=textMuted)}},
            title={Text("✍️ Firma",color=textPrimary,fontWeight=FontWeight.Bold)},
            text={Column(verticalArrangement=Arrangement.spacedBy(8.dp),horizontalAlignment=Alignment.Start){
                // Instruction text shown above the drawing box.
                Text("Usá el dedo para dibujar tu firma en el recuadro:",fontSize=12.sp,color=textMuted)
                // Each drag starts a new stroke from its first point, appends every move position,
                // and on release moves the stroke into signPaths. The detector uses key Unit and
                // works through the delegated state, so it always sees the current lists.
                Box(Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(12.dp)).background(Color.White).border(1.dp,orangeAccent.copy(0.5f),RoundedCornerShape(12.dp)).pointerInput(Unit){detectDragGestures(onDragStart={offset->signCurrent=listOf(offset)},onDrag={change,_->signCurrent=signCurrent+change.position},onDragEnd={signPaths=signPaths+listOf(signCurrent);signCurrent=emptyList()})},contentAlignment=Alignment.TopStart){
                    // Dibujar trazos acumulados
                    Canvas(Modifier.fillMaxSize()){
                        // Display stroke of 3 px. The exported bitmap uses its own 4 px paint.
                        val stroke=Stroke(3f,cap=StrokeCap.Round,join=StrokeJoin.Round)
                        // Redraws every finished stroke as a polyline. Strokes with one point
                        // cannot form a segment and are skipped.
                        signPaths.forEach{segment->if(segment.size>1){val path=Path();path.moveTo(segment.first().x,segment.first().y);segment.drop(1).forEach{path.lineTo(it.x,it.y)};drawPath(path,Color.Black,style=stroke)}}
                        // Draws the stroke still being dragged so the user sees it before lifting
                        // the finger.
                        if(signCurrent.size>1){val path=Path();path.moveTo(signCurrent.first().x,signCurrent.first().y);signCurrent.drop(1).forEach{path.lineTo(it.x,it.y)};drawPath(path,Color.Black,style=stroke)}
                    }
                    // The placeholder is shown only until the first touch.
                    if(signPaths.isEmpty()&&signCurrent.isEmpty()) Box(Modifier.fillMaxSize(),contentAlignment=Alignment.Center){Text("✍️ Firma aquí",fontSize=14.sp,color=Color.Gray)}
                }
                // Clears both finished and in-progress strokes without closing the dialog.
                TextButton(onClick={signPaths=emptyList();signCurrent=emptyList()}){Text("🗑 Limpiar",color=textMuted,fontSize=10.sp)}
            }},shape=RoundedCornerShape(20.dp),containerColor=backgroundSurface)
    }

    // ── Page size dialog ───────────────────────────────────────────
    if (showSizeDialog) {
        // This dialog has no confirm action: tapping a size applies it to the current page and
        // closes the dialog.
        AlertDialog(onDismissRequest={showSizeDialog=false},
            confirmButton={}, dismissButton={TextButton(onClick={showSizeDialog=false}){Text("Cerrar",color=textMuted)}},
            title={Text("📏 Tamaño de página",color=textPrimary,fontWeight=FontWeight.Bold)},
            text={Column(verticalArrangement=Arrangement.spacedBy(10.dp),horizontalAlignment=Alignment.Start){
                Text("Elegí el tamaño para esta página:",fontSize=12.sp,color=textMuted)
                // One row for each PdfPageSize entry, in declaration order.
                PdfPageSize.entries.forEach{size->
                    val selected=pages.getOrNull(curPage)?.pageSize==size
                    // Updates only the page whose stored index equals curPage, which is the
                    // current page because indices match positions.
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(if(selected)orangeAccent.copy(0.15f) else backgroundPrimary).border(1.dp,if(selected)orangeAccent.copy(0.5f) else Color.White.copy(0.06f),RoundedCornerShape(10.dp)).clickable{pages=pages.map{if(it.index==curPage)it.copy(pageSize=size)else it};showSizeDialog=false}.padding(14.dp),verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(12.dp)){
                        // A size counts as landscape when its width exceeds its height, and the
                        // preview rectangle is turned to match.
                        val landscape=size.w>size.h
                        Box(Modifier.then(if(landscape)Modifier.size(32.dp,22.dp)else Modifier.size(22.dp,32.dp)).clip(RoundedCornerShape(2.dp)).background(Color.White).border(1.dp,if(selected)orangeAccent else Color.Gray.copy(0.4f),RoundedCornerShape(2.dp)))
                        Text(size.label,fontSize=14.sp,color=if(selected)orangeAccent else textPrimary,fontWeight=if(selected)FontWeight.Bold else FontWeight.Normal)
                        // Width and height in points, truncated to whole numbers.
                        Spacer(Modifier.weight(1f)); Text("${size.w.toInt()} × ${size.h.toInt()} pt",fontSize=10.sp,color=textMuted)
                    }}
            }},shape=RoundedCornerShape(20.dp),containerColor=backgroundSurface)
    }

    // Colour picker for the current page. Choosing a colour applies it immediately and closes the
    // dialog.
    if (showBgDialog) {
        AlertDialog(onDismissRequest={showBgDialog=false},
            confirmButton={},
            dismissButton={TextButton(onClick={showBgDialog=false}){Text("Cerrar",color=textMuted)}},
            title={Text("🎨 Color de fondo",color=textPrimary,fontWeight=FontWeight.Bold)},
            text={Column(verticalArrangement=Arrangement.spacedBy(12.dp),horizontalAlignment=Alignment.Start){
                Text("Elegí el color de fondo para esta página:",fontSize=12.sp,color=textMuted)
                // Eight preset colours, each paired with its label.
                val colors = listOf(
                    Color.White            to "Blanco",
                    Color(0xFFF5F5DC)      to "Crema",
                    Color(0xFFE3F2FD)      to "Azul claro",
                    Color(0xFFE8F5E9)      to "Verde claro",
                    Color(0xFFFFF9C4)      to "Amarillo",
                    Color(0xFF0A0A0F)      to "Negro",
                    Color(0xFF1A237E)      to "Azul oscuro",
                    Color(0xFF1B5E20)      to "Verde oscuro")
                // chunked(4) lays the eight swatches out as two rows of four.
                colors.chunked(4).forEach{row->
                    Row(horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.Top){
                        row.forEach{(c,name)->
                            Column(Modifier.clickable{
                                // Sets the background only on the page whose index equals curPage.
                                pages=pages.map{if(it.index==curPage)it.copy(bgColor=c)else it}
                                showBgDialog=false
                            },horizontalAlignment=Alignment.CenterHorizontally,
                                verticalArrangement=Arrangement.Top){
                                // The current colour gets a 2 dp border. The border is grey only
                                // on the white swatch and transparent on the others.
                                Box(Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)).background(c).border(
                                    if(pages.getOrNull(curPage)?.bgColor==c) 2.dp else 1.dp,
                                    if(c==Color.White)Color.Gray.copy(0.3f)else Color.Transparent,
                                    RoundedCornerShape(8.dp)))
                                // The colour name is shown under its swatch.
                                Text(name,fontSize=7.sp,color=textMuted,textAlign=TextAlign.Center)
                            }
                        }
                    }
                }
            }},shape=RoundedCornerShape(20.dp),containerColor=backgroundSurface)
    }
}

// ── Cabecera: volver y título ─────────────────────────────────────
@Composable
internal fun StandardScreenHeader(
    title: String, onBack: () -> Unit, compact: Boolean = false,
    modifier: Modifier = Modifier.padding(horizontal = if (compact) 12.dp else 24.dp, vertical = if (compact) 6.dp else 16.dp)
) {
    // The default modifier carries the padding chosen by compact, so a caller that passes its own
    // modifier replaces that padding.
    Row(
        modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Back button of 36 dp with a rounded background, calling onBack.
        Box(
            Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(backgroundSurface).clickable(onClick = onBack),
            contentAlignment = Alignment.Center
        ) { Text("←", color = textPrimary, fontSize = 18.sp) }
        // The title is limited to one line, 22 sp when compact and 28 sp otherwise.
        Text(title, color = textPrimary, fontFamily = bebasNeue, fontSize = if (compact) 22.sp else 28.sp, letterSpacing = 1.sp, maxLines = 1)
    }
}

// ── Hoja de trabajo: herramientas, lienzo de la página y texto en edición ──
@Composable
internal fun PdfPageWorkspace(
    modifier: Modifier, page: PdfPage, pIdx: Int, totalPages: Int, elements: List<CreatorElement>,
    inlineTextState: InlineTextState?, editingTextId: Int, selId: Int, sTool: CreatorTool, sColor: Color, sStroke: Float,
    curPath: List<Offset>, dragStart: Offset?, dragCur: Offset?, nextId: Int,
    onElementsChange: (List<CreatorElement>) -> Unit, onShowText: () -> Unit, onShowImage: () -> Unit,
    onShowSign: () -> Unit, onShowBg: () -> Unit, onShowSize: () -> Unit, onSelIdChange: (Int) -> Unit,
    onEditingTextIdChange: (Int) -> Unit, onInlineTextChange: (InlineTextState?) -> Unit,
    onCurPathChange: (List<Offset>) -> Unit, onDragStartChange: (Offset?) -> Unit, onDragCurChange: (Offset?) -> Unit,
    // The same states as holders, for the gesture handlers and for the tool, colour, stroke and canvas size.
    toolS: MutableState<CreatorTool>, selColorS: MutableState<Color>, selStrokeS: MutableState<Float>,
    canvasWS: MutableState<Float>, canvasHS: MutableState<Float>, elementsS: MutableState<List<CreatorElement>>,
    curPageS: MutableState<Int>, selIdS: MutableState<Int>, editingTextIdS: MutableState<Int>,
    inlineTextStateS: MutableState<InlineTextState?>, curPathS: MutableState<List<Offset>>, nextIdS: MutableState<Int>,
    dragStartS: MutableState<Offset?>, dragCurS: MutableState<Offset?>
) {
    // Keyboard controller, used to hide the keyboard when text editing ends. It may be null.
    val kb = LocalSoftwareKeyboardController.current
    // Density converts between sp, dp and pixels when placing text and images.
    val density = LocalDensity.current
    // Ends editing without saving: hides the keyboard, drops the draft and resets the edit id to
    // -1.
    val closeText: () -> Unit = { kb?.hide(); onInlineTextChange(null); onEditingTextIdChange(-1) }
    // The typed text replaces the text being edited, or becomes a new element of this page.
    val commitText: () -> Unit = {
        val st = inlineTextStateS.value
        if (st != null && st.text.isNotBlank()) {
            // Reads the holders instead of the parameters, so the commit sees the latest draft and
            // edit id when it is invoked. The matching TextEl keeps its id and page, and every
            // other property is taken from the draft.
            if (editingTextIdS.value >= 0) onElementsChange(elementsS.value.map {
                if (it.id == editingTextIdS.value && it is CreatorElement.TextEl) it.copy(
                    text = st.text, xRatio = st.xRatio, yRatio = st.yRatio, color = st.color, fontSize = st.fontSize,
                    bold = st.bold, italic = st.italic, underline = st.underline, font = st.font, align = st.align,
                    bgColor = st.bgColor
                ) else it
            }) else {
                // A new text element takes the composed nextId and this page. Blank drafts never
                // reach here: they only close the editor, leaving any edited element unchanged.
                onElementsChange(elementsS.value + CreatorElement.TextEl(
                    nextId, pIdx, st.text, st.xRatio, st.yRatio, st.color, st.fontSize,
                    st.bold, st.italic, st.underline, st.font, st.align, st.bgColor
                ))
                // Advances the shared counter past the id just used.
                nextIdS.value = nextId + 1
            }
            // Clears the selection after a save, so the toolbar does not point at a stale state.
            onSelIdChange(-1)
        }
        closeText()
    }
    // From top to bottom: tool buttons, the colour and stroke row, the format toolbar while
    // editing, the page canvas, and the page label.
    Column(modifier) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // One button for each CreatorTool entry. The current tool is highlighted.
            CreatorTool.entries.forEach { t ->
                FmtBtn("${t.icon} ${t.label}", sTool == t) {
                    // Switching tools first drops any unfinished stroke or shape preview.
                    onCurPathChange(emptyList()); onDragStartChange(null); onDragCurChange(null)
                    // TEXT and BG only call their callbacks: TEXT's callback sets the tool, and BG
                    // opens a dialog while keeping the current tool. IMAGE and SIGN set the tool
                    // and then open the picker or the signature dialog. Every other tool is simply
                    // selected.
                    when (t) {
                        CreatorTool.TEXT  -> onShowText()
                        CreatorTool.IMAGE -> { toolS.value = t; onShowImage() }
                        CreatorTool.SIGN  -> { toolS.value = t; onShowSign() }
                        CreatorTool.BG    -> onShowBg()
                        else              -> toolS.value = t
                    }
                }
            }
            // Opens the page size dialog. This button is never shown as selected.
            FmtBtn("📏", false, onClick = onShowSize)
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically
        ) {
            // Eight palette colours. The selected one gets a 2 dp accent border.
            listOf(Color.Black, Color.White, Color(0xFFFF6B00), Color.Red, Color.Blue, Color(0xFF4CAF50), Color(0xFFFFD700), Color(0xFF9C27B0))
                .forEach { c ->
                    Box(Modifier.size(20.dp).clip(CircleShape).background(c)
                        .border(if (sColor == c) 2.dp else 0.5.dp, if (sColor == c) orangeAccent else Color.Gray.copy(0.4f), CircleShape)
                        .clickable { selColorS.value = c })
                }
            // Gap between the colour swatches and the stroke buttons.
            Spacer(Modifier.size(6.dp))
            // Exact float comparison works here because every value stored in selStroke comes from
            // this list or the default 3f.
            listOf(1f, 3f, 6f).forEach { w -> FmtBtn("${w.toInt()} px", sStroke == w) { selStrokeS.value = w } }
        }
        // The format toolbar shows only while a draft exists, and it shares the commit and cancel
        // actions with the inline field.
        inlineTextState?.let { st -> TextFormatToolbar(st, onChange = onInlineTextChange, onConfirm = commitText, onCancel = closeText) }
        // Centres the page inside the space left by the toolbars, with 8 dp padding around it.
        Box(Modifier.weight(1f).fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
            // The box keeps the page's width/height ratio, so a fraction of the box maps to the
            // same fraction of the PDF page. For example, a page 600 pt wide and 800 pt high gives
            // a ratio of 0.75.
            Box(
                Modifier.aspectRatio(page.pageSize.w / page.pageSize.h).background(page.bgColor).testTag("lienzo")
                    .onSizeChanged { canvasWS.value = it.width.toFloat(); canvasHS.value = it.height.toFloat() }
                    // Both handlers read the tool only when they start, so they restart when it changes.
                    .pointerInput(sTool, PdfCreatorTapHandler(toolS, elementsS, curPageS, canvasWS, canvasHS,
                        selIdS, editingTextIdS, selColorS, inlineTextStateS))
                    .pointerInput(sTool, PdfCreatorPointerInputHandler(toolS, curPathS, canvasWS, canvasHS, elementsS,
                        nextIdS, curPageS, selColorS, selStrokeS, dragStartS, dragCurS, selIdS))
            ) {
                // Canvas size read at composition, used to turn ratios into pixels for every
                // element below.
                val cw = canvasWS.value; val ch = canvasHS.value
                // Selects this page's elements by page index, keeping list order for painting.
                val pageEls = elements.filter { it.pageIndex == page.index }
                Canvas(Modifier.fillMaxSize()) {
                    // Turns page ratios into canvas pixels. For example, (0.5, 0.25) on a
                    // 1000×1400 canvas gives (500, 350).
                    fun pt(x: Float, y: Float) = Offset(x.toScreenX(cw), y.toScreenY(ch))
                    // Draws a round-capped polyline, and draws nothing for fewer than two points.
                    fun line(pts: List<Offset>, c: Color, w: Float) {
                        if (pts.size > 1) drawPath(Path().apply { moveTo(pts[0].x, pts[0].y); pts.drop(1).forEach { lineTo(it.x, it.y) } },
                            c, style = Stroke(w, cap = StrokeCap.Round, join = StrokeJoin.Round))
                    }
                    // Shapes and strokes are painted in list order on the Canvas.
                    pageEls.forEach { el ->
                        // The selected shape is drawn in the accent colour.
                        val sc = if (el.id == selId) orangeAccent else null
                        // For DrawEl, each x list is paired with the y list at the same position,
                        // and a sub-stroke without a y list is skipped. A RectEl is drawn from its
                        // top-left ratio point. A circle's radius is scaled by the canvas width
                        // only, the same as in the PDF export.
                        when (el) {
                            is CreatorElement.DrawEl -> el.xRatios.forEachIndexed { i, xs ->
                                el.yRatios.getOrNull(i)?.let { ys -> line(xs.zip(ys) { x, y -> pt(x, y) }, sc ?: el.color, el.strokePx) }
                            }
                            is CreatorElement.RectEl -> drawRect(sc ?: el.color, pt(el.xRatio, el.yRatio),
                                Size(el.wRatio.toScreenX(cw), el.hRatio.toScreenY(ch)), style = if (el.filled) Fill else Stroke(el.strokePx))
                            is CreatorElement.CircleEl -> drawCircle(sc ?: el.color, el.rRatio.toScreenX(cw), pt(el.xRatio, el.yRatio),
                                style = if (el.filled) Fill else Stroke(el.strokePx))
                            is CreatorElement.LineEl -> drawLine(sc ?: el.color, pt(el.x1Ratio, el.y1Ratio), pt(el.x2Ratio, el.y2Ratio), el.strokePx)
                            else -> {}
                        }
                    }
                    // Live preview of the stroke or shape being dragged
                    line(curPathS.value, sColor, sStroke)
                    // The drag preview is in canvas pixels, not ratios, so it is drawn as is.
                    val s = dragStartS.value; val e = dragCurS.value
                    if (s != null && e != null) when (sTool) {
                        // Taking the min and abs lets a rectangle be dragged in any direction. For
                        // a circle, the radius is half the horizontal drag distance and the centre
                        // is the midpoint: s = (100,100) and e = (200,300) give radius 50 at
                        // (150,200).
                        CreatorTool.RECT -> drawRect(sColor, Offset(minOf(s.x, e.x), minOf(s.y, e.y)), Size(abs(e.x - s.x), abs(e.y - s.y)), style = Stroke(sStroke))
                        CreatorTool.CIRCLE -> drawCircle(sColor, abs(e.x - s.x) / 2f, Offset((s.x + e.x) / 2f, (s.y + e.y) / 2f), style = Stroke(sStroke))
                        CreatorTool.LINE -> drawLine(sColor, s, e, sStroke)
                        else -> {}
                    }
                }
                // Images and signatures sit centred on their position, scaled to their page ratios.
                fun placed(x: Float, y: Float, w: Float, h: Float, sel: Boolean) = Modifier
                    .offset { IntOffset((x - w / 2f).toScreenX(cw).toInt(), (y - h / 2f).toScreenY(ch).toInt()) }
                    .size(with(density) { w.toScreenX(cw).toDp() }, with(density) { h.toScreenY(ch).toDp() })
                    .border(if (sel) 1.dp else 0.dp, if (sel) orangeAccent else Color.Transparent)
                // Texts, images and signatures are composables laid over the Canvas, so on screen
                // they always sit above strokes and shapes, whatever their list order.
                pageEls.forEach { el ->
                    val sel = el.id == selId
                    // Each kind is placed from its ratios and given its own gesture handler, keyed
                    // by element id.
                    when (el) {
                        // Texts are anchored at their baseline, as in the PDF.
                        is CreatorElement.TextEl -> Text(
                            el.text, color = el.color, fontSize = el.fontSize.sp, fontFamily = el.font.family,
                            fontWeight = if (el.bold) FontWeight.Bold else FontWeight.Normal,
                            fontStyle = if (el.italic) FontStyle.Italic else FontStyle.Normal,
                            textDecoration = if (el.underline) TextDecoration.Underline else null,
                            modifier = Modifier.offset {
                                // The text ratio marks its baseline, so the composable is shifted
                                // up by the font size in pixels. For example, 12 sp at density 2
                                // and font scale 1 lifts it 24 px.
                                IntOffset(el.xRatio.toScreenX(cw).toInt(), (el.yRatio.toScreenY(ch) - with(density) { el.fontSize.sp.toPx() }).toInt())
                            }.background(el.bgColor).border(if (sel) 1.dp else 0.dp, if (sel) orangeAccent else Color.Transparent)
                                .pointerInput(el.id, PdfCreatorDragTextHandler(elementsS, el, canvasWS, canvasHS))
                        )
                        is CreatorElement.ImageEl -> Image(el.bitmap.asImageBitmap(), null,
                            placed(el.xRatio, el.yRatio, el.wRatio, el.hRatio, sel)
                                .pointerInput(el.id, PdfCreatorTransformImageHandler(elementsS, el, canvasWS, canvasHS)),
                            contentScale = ContentScale.FillBounds)
                        is CreatorElement.SignEl -> Image(el.bitmap.asImageBitmap(), null,
                            placed(el.xRatio, el.yRatio, el.wRatio, el.hRatio, sel)
                                .pointerInput(el.id, PdfCreatorTransformSignHandler(elementsS, el, canvasWS, canvasHS)),
                            contentScale = ContentScale.FillBounds)
                        else -> {}
                    }
                }
                // The inline field is placed at the draft's vertical position, and it receives the
                // canvas size to work out the rest.
                inlineTextState?.let { st ->
                    Box(Modifier.offset { IntOffset(0, st.yRatio.toScreenY(ch).toInt()) }) {
                        InlineTextField(st, cw, ch, onChange = onInlineTextChange, onConfirm = commitText, onDismiss = closeText)
                    }
                }
            }
        }
        // Page label, shown 1-based below the canvas.
        Text("Página ${pIdx + 1} de $totalPages", fontSize = 8.sp, color = textMuted, modifier = Modifier.padding(start = 12.dp, bottom = 2.dp))
    }
}

// Decodes the picked image and places it on the current page; unreadable images are skipped.
internal suspend fun imagePickerWork(
    context: Context,
    uri: Uri,
    elements: MutableState<List<CreatorElement>>,
    nextId: MutableState<Int>,
    curPage: MutableState<Int>
) {
    // Any failure while reading or decoding is swallowed, and no element is added.
    try {
        // Returns without adding anything when the stream cannot be opened or BitmapFactory yields
        // no bitmap.
        val bmp = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return
        // Random placement keeps the centre at x in [0.2, 0.7) and y in [0.3, 0.7), so repeated
        // picks do not stack exactly.
        val tx = 0.2f + Random.nextFloat() * 0.5f; val ty = 0.3f + Random.nextFloat() * 0.4f
        // State is changed on the main thread. nextId.value++ uses the current id and then
        // advances the counter.
        withContext(Dispatchers.Main) {
            elements.value = elements.value + CreatorElement.ImageEl(nextId.value++, curPage.value, bmp, tx, ty)
        }
    } catch (e: Exception) {}
}

// ---------------------------------------------------------------------------
// Operaciones de imagen
// ---------------------------------------------------------------------------

// Callback del selector de imagenes: carga la imagen elegida en segundo plano
private fun onImagePicked(
    scope: CoroutineScope,
    context: Context,
    elements: MutableState<List<CreatorElement>>,
    nextId: MutableState<Int>,
    curPage: MutableState<Int>,
    uri: Uri?
) {
    // A null Uri means the picker was cancelled, so nothing is loaded.
    if (uri == null) return
    // Decoding runs on the IO dispatcher so large images do not block the UI.
    scope.launch(Dispatchers.IO) {
        imagePickerWork(context, uri, elements, nextId, curPage)
    }
}

// ---------------------------------------------------------------------------
// Helpers de coordenadas (pantalla ↔ pagina)
// ---------------------------------------------------------------------------

private fun Float.toRatioX(canvasW: Float): Float =
    if (canvasW > 0f) this / canvasW else 0f

/**
 * Guards against a zero size before the first layout: any value then maps to ratio 0.
 */
private fun Float.toRatioY(canvasH: Float): Float =
    if (canvasH > 0f) this / canvasH else 0f

/**
 * Inverse of the ratio helpers. No guard is needed, since a zero canvas simply yields 0.
 */
private fun Float.toScreenX(canvasW: Float): Float = this * canvasW

private fun Float.toScreenY(canvasH: Float): Float = this * canvasH

// Writes all pages and their elements into a PDF file on the IO dispatcher.
private fun CoroutineScope.savePdf(
    isProcessing: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    outputFile: MutableState<File?>,
    context: Context,
    pages: MutableState<List<PdfPage>>,
    elements: MutableState<List<CreatorElement>>,
) {
    // Both flags are set on the calling thread before the work starts, so the button is disabled
    // at once and an old error disappears.
    isProcessing.value = true
    errorMsg.value = ""

    // All file and PDF work runs on the IO dispatcher, and only the result handling goes back to
    // Main.
    launch(Dispatchers.IO) {
        try {
            // Target file for the export, named from the base "documento" with the pdf extension.
            val out = FileHelper.createOutputFile(context, "documento", "pdf")
            val writer = PdfWriter(out)
            // Pages are added to this document one by one, and the file is finished only when it
            // is closed.
            val pdfDoc = PdfDocument(writer)

            // Fuentes disponibles en iText
            val fontNormal      = PdfFontFactory.createFont("Helvetica")
            // These are standard PDF fonts, named rather than loaded from files, so no font data
            // is embedded.
            val fontBold        = PdfFontFactory.createFont("Helvetica-Bold")
            val fontItalic      = PdfFontFactory.createFont("Helvetica-Oblique")
            val fontBoldItalic  = PdfFontFactory.createFont("Helvetica-BoldOblique")
            // Serif and monospace each have a single face, so the bold and italic flags have no
            // effect on them.
            val fontSerif       = PdfFontFactory.createFont("Times-Roman")
            val fontMono        = PdfFontFactory.createFont("Courier")

            // Each page becomes one PDF page of its own size, in list order.
            for (page in pages.value) {
                val w = page.pageSize.w
                val h = page.pageSize.h
                // The page size is in points. All ratios below are multiplied by these w and h.
                val pdfPage = pdfDoc.addNewPage(PageSize(w, h))
                // A fresh canvas draws directly on this page's content.
                val canvas = PdfCanvas(pdfPage)

                // Fondo
                if (page.bgColor != Color.White) {
                    // White pages skip the fill and keep the default page colour. Other colours
                    // fill the whole page before any element is drawn, so elements appear on top.
                    canvas.saveState()
                        .setFillColor(page.bgColor.toDeviceRgb())
                        .rectangle(0.0, 0.0, w.toDouble(), h.toDouble())
                        .fill()
                        .restoreState()
                }

                // Elementos de esta página
                for (el in elements.value.filter { it.pageIndex == page.index }) {
                    // Elements are written in list order, so layering matches the list. On screen,
                    // texts and images sit above shapes, so the two views can differ.
                    when (el) {
                        is CreatorElement.TextEl -> {
                            // SERIF and MONOSPACE are checked before the style flags, so a bold
                            // serif text still uses Times-Roman.
                            val font = when {
                                el.font == PdfFont.SERIF     -> fontSerif
                                el.font == PdfFont.MONOSPACE -> fontMono
                                el.bold && el.italic         -> fontBoldItalic
                                el.bold                      -> fontBold
                                el.italic                    -> fontItalic
                                else                         -> fontNormal
                            }
                            // The baseline is placed at x·w and h − y·h because PDF y grows
                            // upward. For example, h = 800 and yRatio = 0.25 give a baseline at
                            // 600.
                            canvas.saveState()
                                .beginText()
                                .setFontAndSize(font, el.fontSize)
                                .setFillColor(el.color.toDeviceRgb())
                                .moveText((el.xRatio * w).toDouble(), (h - el.yRatio * h).toDouble())
                                .showText(el.text)
                                .endText()
                                .restoreState()
                        }
                        is CreatorElement.DrawEl -> {
                            // Strokes without points are skipped entirely.
                            if (el.xRatios.isNotEmpty()) {
                                canvas.saveState()
                                    .setStrokeColor(el.color.toDeviceRgb())
                                    .setLineWidth(el.strokePx / 2f)
                                // Each sub-stroke is stroked separately. One without a matching y
                                // list or with fewer than two points is skipped.
                                for (pi in el.xRatios.indices) {
                                    val yS = el.yRatios.getOrNull(pi) ?: continue
                                    val xS = el.xRatios[pi]
                                    if (xS.size < 2) continue
                                    canvas.moveTo((xS[0] * w).toDouble(), (h - yS[0] * h).toDouble())
                                    for (i in 1 until xS.size)
                                        canvas.lineTo((xS[i] * w).toDouble(), (h - yS[i] * h).toDouble())
                                    canvas.stroke()
                                }
                                canvas.restoreState()
                            }
                        }
                        is CreatorElement.RectEl -> {
                            // PDF rectangles start at the bottom-left corner, so the height is
                            // subtracted from the flipped top. For example, h = 800, yRatio 0.1
                            // and hRatio 0.2 give y = 800 − 80 − 160 = 560, with the top edge at
                            // 720.
                            val x  = (el.xRatio * w).toDouble()
                            val y  = (h - el.yRatio * h - el.hRatio * h).toDouble()
                            val rw = (el.wRatio * w).toDouble()
                            val rh = (el.hRatio * h).toDouble()
                            canvas.saveState()
                                .setStrokeColor(el.color.toDeviceRgb())
                                .setLineWidth(el.strokePx / 2f)
                            // A filled shape is filled and outlined in the same colour by
                            // fillStroke.
                            if (el.filled) {
                                canvas.setFillColor(el.color.toDeviceRgb())
                                    .rectangle(x, y, rw, rh)
                                    .fillStroke()
                            } else {
                                canvas.rectangle(x, y, rw, rh).stroke()
                            }
                            // Restoring the state stops this shape's colours and width from
                            // carrying over to the next element.
                            canvas.restoreState()
                        }
                        is CreatorElement.CircleEl -> {
                            // The circle centre uses the same bottom-up flip as text and lines.
                            val cx = (el.xRatio * w).toDouble()
                            val cy = (h - el.yRatio * h).toDouble()
                            // The radius is scaled by the page width only, matching the on-screen
                            // drawing.
                            val r  = (el.rRatio * w).toDouble()
                            canvas.saveState()
                                .setStrokeColor(el.color.toDeviceRgb())
                                .setLineWidth(el.strokePx / 2f)
                            // Filled circles are filled and stroked in one colour. Otherwise only
                            // the outline is drawn.
                            if (el.filled) {
                                canvas.setFillColor(el.color.toDeviceRgb())
                                    .circle(cx, cy, r)
                                    .fillStroke()
                            } else {
                                canvas.circle(cx, cy, r).stroke()
                            }
                            canvas.restoreState()
                        }
                        is CreatorElement.LineEl -> {
                            // A line is stroked between its two flipped endpoints in its own saved
                            // state.
                            canvas.saveState()
                                .setStrokeColor(el.color.toDeviceRgb())
                                .setLineWidth(el.strokePx / 2f)
                                .moveTo((el.x1Ratio * w).toDouble(), (h - el.y1Ratio * h).toDouble())
                                .lineTo((el.x2Ratio * w).toDouble(), (h - el.y2Ratio * h).toDouble())
                                .stroke()
                                .restoreState()
                        }
                        is CreatorElement.ImageEl -> {
                            // The ratios give the image's centre, and ix/iy are its bottom-left
                            // corner in points.
                            val iw  = el.wRatio * w
                            val ih  = el.hRatio * h
                            val ix  = (el.xRatio * w - iw / 2f)
                            val iy  = (h - el.yRatio * h - ih / 2f)
                            // The matrix (iw·cos, iw·sin, −ih·sin, ih·cos) scales the unit image
                            // square and turns it about its lower-left corner. At rotation 0 it is
                            // a plain scale (iw, 0, 0, ih), and at 90° it becomes (0, iw, −ih, 0).
                            val rad = Math.toRadians(el.rotation.toDouble())
                            val cosR = cos(rad).toFloat(); val sinR = sin(rad).toFloat()
                            val bos = ByteArrayOutputStream()
                            // PNG is lossless and keeps transparency. The quality value of 100 has
                            // no effect for PNG.
                            el.bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)
                            val imgData = ImageDataFactory.create(bos.toByteArray())
                            val xObj = PdfImageXObject(imgData)
                            // The placement matrix applies only inside this saved state, so later
                            // elements are unaffected.
                            canvas.saveState()
                            canvas.addXObjectWithTransformationMatrix(
                                xObj,
                                iw * cosR, iw * sinR,
                                -ih * sinR, ih * cosR,
                                ix.coerceAtLeast(0f),
                                iy.coerceAtLeast(0f)
                            )
                            canvas.restoreState()
                        }
                        is CreatorElement.SignEl -> {
                            // A signature is placed the same way as an image, centred on its
                            // ratios, but without rotation.
                            val iw   = el.wRatio * w
                            val ih   = el.hRatio * h
                            val ix   = el.xRatio * w - iw / 2f
                            val iy   = h - el.yRatio * h - ih / 2f
                            val bos = ByteArrayOutputStream()
                            // Lossless PNG keeps the transparent background of the signature
                            // bitmap.
                            el.bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)
                            val xObj = PdfImageXObject(ImageDataFactory.create(bos.toByteArray()))
                            canvas.saveState()
                            // The matrix (iw, 0, 0, ih) only scales the unit image to the target
                            // size, and negative corners are clamped to 0.
                            canvas.addXObjectWithTransformationMatrix(
                                xObj, iw, 0f, 0f, ih,
                                ix.coerceAtLeast(0f), iy.coerceAtLeast(0f)
                            )
                            canvas.restoreState()
                        }
                    }
                }
            }

            // Closing writes and finishes the file. This must happen before the file is shared or
            // opened.
            pdfDoc.close()
            // Back on Main, the success handler updates the UI state before the finished file is
            // opened.
            withContext(Dispatchers.Main) {
                savePdfSuccess(out, context, outputFile, isProcessing)
                // Opens the saved PDF right after export.
                FileHelper.openFile(context, out)
            }
        } catch (e: Exception) {
            // Any exception during export goes to the failure handler on Main, along with the
            // error and processing holders.
            withContext(Dispatchers.Main) {
                savePdfFailure(e, errorMsg, isProcessing)
            }
        }
    }
}

// Helpers
private fun CreatorElement.withPage(newPage: Int) = when (this) {
    is CreatorElement.TextEl   -> copy(pageIndex = newPage)
    is CreatorElement.DrawEl   -> copy(pageIndex = newPage)
    is CreatorElement.RectEl   -> copy(pageIndex = newPage)
    is CreatorElement.CircleEl -> copy(pageIndex = newPage)
    is CreatorElement.LineEl   -> copy(pageIndex = newPage)
    is CreatorElement.ImageEl  -> copy(pageIndex = newPage)
    is CreatorElement.SignEl   -> copy(pageIndex = newPage)
}

/** Convierte un color de Compose a un color de iText. */
private fun Color.toDeviceRgb(): DeviceRgb {
    // Compose colour channels are floats from 0 to 1, which DeviceRgb accepts directly. Alpha is
    // not passed on.
    return DeviceRgb(this.red, this.green, this.blue)
}
