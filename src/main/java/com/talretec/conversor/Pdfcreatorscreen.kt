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
import androidx.compose.material3.CircularProgressIndicator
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
import kotlinx.coroutines.launch

// ══════════════════════════════════════════════════════════════════
// EL NOTEPAD REINVENTADO
// ══════════════════════════════════════════════════════════════════

@Composable
fun PdfCreatorScreen(onBack: () -> Unit) {
    val ctx     = LocalContext.current
    val scope   = rememberCoroutineScope()
    val density = LocalDensity.current
    val kb      = LocalSoftwareKeyboardController.current
    // The list of pages starts with one page of index 0, and curPage indexes into it.
    var pages           by remember { mutableStateOf(listOf(PdfPage(0))) }
    var curPage         by remember { mutableStateOf(0) }
    var elements        by remember { mutableStateOf(emptyList<CreatorElement>()) }
    // Ids start at 1, so the −1 sentinel used by selId and editingTextId never matches an element.
    var nextId          by remember { mutableStateOf(1) }
    var tool            by remember { mutableStateOf(CreatorTool.TEXT) }
    var selColor        by remember { mutableStateOf(Color.Black) }
    var selStroke       by remember { mutableStateOf(3f) }
    var canvasW         by remember { mutableStateOf(0f) }
    var canvasH         by remember { mutableStateOf(0f) }
    var dragStart       by remember { mutableStateOf<Offset?>(null) }
    var dragCur         by remember { mutableStateOf<Offset?>(null) }
    var curPath         by remember { mutableStateOf(emptyList<Offset>()) }
    // −1 means nothing is selected.
    var selId           by remember { mutableStateOf(-1) }
    var inlineTextState by remember { mutableStateOf<InlineTextState?>(null) }
    // −1 means no text element is being edited.
    var editingTextId   by remember { mutableStateOf(-1) }
    var showSignDialog  by remember { mutableStateOf(false) }
    var showBgDialog    by remember { mutableStateOf(false) }
    var showSizeDialog  by remember { mutableStateOf(false) }
    var signPaths       by remember { mutableStateOf(emptyList<List<Offset>>()) }
    var signCurrent     by remember { mutableStateOf(emptyList<Offset>()) }
    var isProcessing    by remember { mutableStateOf(false) }
    var outputFile      by remember { mutableStateOf<File?>(null) }
    var errorMsg        by remember { mutableStateOf("") }

    val imgPick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { u ->
            scope.launch {
                try {
                    // A missing stream, or data that BitmapFactory cannot decode, gives null. In
                    // that case nothing is added, and exceptions are dropped without showing a
                    // message.
                    val bmp = ctx.contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it) }
                    if (bmp != null) {
                        // Position ratios are tx in [0.2, 0.7) and ty in [0.3, 0.7), which spreads
                        // successive images out instead of stacking them at one spot.
                        val tx=0.2f+Random.nextFloat()*0.5f; val ty=0.3f+Random.nextFloat()*0.4f
                        // nextId only ever grows, so ids are never reused after an element is
                        // deleted.
                        elements = elements + CreatorElement.ImageEl(nextId++,curPage,bmp,tx,ty)
                    }
                } catch(e:Exception){}
            }
        }
    }

    // While isProcessing is true, the save button is disabled, so a second tap cannot start
    // another write. A previous error is cleared first. A previous outputFile stays in place until
    // a new write succeeds.
    fun savePdf() {
        scope.launch {
            isProcessing=true; errorMsg=""; try{
                // Elements whose toMap() returns null are left out of the PDF.
                val creatorElemMaps = elements.mapNotNull { el -> el.toMap() }
                // Only the number of pages is passed here, together with the element maps.
                val out=PdfWorkshopWriter.writeMultiPage(ctx,pages.size,creatorElemMaps,compress=true)
                // The finally block always re-enables the save button, whether the write succeeded
                // or failed.
                outputFile=out}
            catch(e:Exception){errorMsg="❌ ${e.message}"}
            finally{isProcessing=false}
        }
    }

    val bottomBar: @Composable () -> Unit = {
        Column(Modifier.fillMaxWidth().background(backgroundSurface.copy(0.98f)).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(0.dp)) {
            // FLAG_GRANT_READ_URI_PERMISSION lets the app chosen in the chooser read the content
            // URI from FileHelper.getShareUri.
            if (outputFile!=null) { Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0xFF0F3320)).padding(12.dp),verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(10.dp)){Text("✅",fontSize=16.sp);Column(Modifier.weight(1f)){Text("PDF creado",fontSize=13.sp,color=Color(0xFF4CAF50),fontWeight=FontWeight.Bold);Text(outputFile!!.name,fontSize=9.sp,color=textMuted,maxLines=1)};Button(onClick={val intent=Intent(Intent.ACTION_SEND).apply{type="application/pdf";putExtra(Intent.EXTRA_STREAM,FileHelper.getShareUri(ctx,outputFile!!));addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)};ctx.startActivity(Intent.createChooser(intent,"Compartir"))},shape=RoundedCornerShape(8.dp),colors=ButtonDefaults.buttonColors(containerColor=orangeAccent),contentPadding=PaddingValues(12.dp,6.dp)){Text("🔗 Compartir",fontSize=10.sp,fontWeight=FontWeight.Medium)}} }
            if (errorMsg.isNotEmpty()) Text(errorMsg,fontSize=11.sp,color=Color(0xFFE53935))
            if (selId>=0) {
                // If selId no longer matches any element, selEl is null and selIdx is −1. The
                // label then falls back to "Sel.".
                val selEl=elements.firstOrNull{it.id==selId}; val selIdx=elements.indexOfFirst{it.id==selId}
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(backgroundPrimary).padding(horizontal=10.dp,vertical=6.dp),horizontalArrangement=Arrangement.spacedBy(6.dp),verticalAlignment=Alignment.CenterVertically){
                    val el=when(selEl){is CreatorElement.TextEl->"Texto";is CreatorElement.DrawEl->"Trazo";is CreatorElement.RectEl->"Rect.";is CreatorElement.CircleEl->"Círculo";is CreatorElement.LineEl->"Línea";is CreatorElement.ImageEl->"Imagen";is CreatorElement.SignEl->"Firma";else->"Sel."}
                    Text(el,fontSize=10.sp,color=textMuted)
                    // Every style field of the text element is copied into InlineTextState, and
                    // editingTextId records which element the edit will replace.
                    if (selEl is CreatorElement.TextEl) Box(Modifier.height(28.dp).clip(RoundedCornerShape(7.dp)).background(orangeAccent.copy(0.2f)).clickable{editingTextId=selId;inlineTextState=InlineTextState(selEl.text,selEl.fontSize,selEl.bold,selEl.italic,selEl.underline,selEl.font,selEl.align,selEl.color,selEl.bgColor,selEl.xRatio,selEl.yRatio)}.padding(horizontal=8.dp),contentAlignment=Alignment.Center){Text("✏️ Editar",fontSize=10.sp,color=orangeAccent,fontWeight=FontWeight.Bold)}
                    Spacer(Modifier.weight(1f))
                    // Stacking follows list order across all pages. "Fondo" moves the element to
                    // the start of the list and "Frente" moves it to the end. The button is
                    // disabled when the element is already first, which also covers selIdx = −1.
                    Box(Modifier.height(30.dp).clip(RoundedCornerShape(8.dp)).background(backgroundSurface).clickable(enabled=selIdx>0){if(selIdx>0){elements=elements.toMutableList().apply{val el2=removeAt(selIdx);add(0,el2)}}}.padding(horizontal=8.dp),contentAlignment=Alignment.Center){Text("⬇ Fondo",fontSize=10.sp,color=if(selIdx>0)textPrimary else textMuted)}
                    Box(Modifier.height(30.dp).clip(RoundedCornerShape(8.dp)).background(backgroundSurface).clickable(enabled=selIdx<elements.lastIndex){if(selIdx<elements.lastIndex){elements=elements.toMutableList().apply{val el2=removeAt(selIdx);add(el2)}}}.padding(horizontal=8.dp),contentAlignment=Alignment.Center){Text("⬆ Frente",fontSize=10.sp,color=if(selIdx<elements.lastIndex)textPrimary else textMuted)}
                    // Clearing selId hides this selection row.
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
                    Column(horizontalAlignment=Alignment.CenterHorizontally,verticalArrangement=Arrangement.Center){
                        Text("📑",fontSize=14.sp)
                        Text("+ Página",fontSize=8.sp,color=textPrimary)
                    }
                }
                // Save PDF button
                Button(onClick={ savePdf() },
                    modifier=Modifier.weight(2f).height(50.dp),enabled=!isProcessing,shape=RoundedCornerShape(12.dp),colors=ButtonDefaults.buttonColors(containerColor=orangeAccent)){
                    if(isProcessing)Row(verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.Center){CircularProgressIndicator(modifier=Modifier.size(18.dp),color=Color.White,strokeWidth=2.dp)}
                    else Column(horizontalAlignment=Alignment.CenterHorizontally,verticalArrangement=Arrangement.Center){Text("📄 Crear PDF",fontSize=9.sp,fontWeight=FontWeight.Bold);Text("compresión graphite",fontSize=7.sp,color=Color.White.copy(0.6f))}
                }
            }
        }
    }

    Scaffold(
        bottomBar = bottomBar,
        containerColor = backgroundPrimary,
        content = { p ->
            Column(Modifier.fillMaxSize().padding(p)) {
                StandardScreenHeader(
                    title = "Gestor de Libros",
                    onBack = onBack,
                    compact = false
                )
                // ── Page strip header ──────────────────────────────────
                Row(Modifier.fillMaxWidth().background(Color(0xFF12122A)).padding(horizontal=8.dp,vertical=5.dp),verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(4.dp)){
                    // curPage never drops below 0.
                    Button(onClick={if(curPage>0)curPage--},modifier=Modifier.size(28.dp),shape=RoundedCornerShape(6.dp),colors=ButtonDefaults.buttonColors(containerColor=backgroundSurface),contentPadding=PaddingValues(0.dp)){Text("←",fontSize=12.sp)}
                    // Page tabs
                    Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()),horizontalArrangement=Arrangement.spacedBy(3.dp)){
                        pages.forEachIndexed { i, page ->
                            val isCur = i==curPage
                            Box(Modifier.height(26.dp).clip(RoundedCornerShape(6.dp)).background(if(isCur)orangeAccent else backgroundSurface).border(1.dp,if(isCur)orangeAccent else Color.White.copy(0.07f),RoundedCornerShape(6.dp)).clickable{curPage=i}.padding(horizontal=8.dp),contentAlignment=Alignment.Center){
                                Row(verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(4.dp)){
                                    Text("${i+1}",fontSize=10.sp,color=if(isCur) Color(0xFF0A0A1A) else textPrimary,fontWeight=FontWeight.Bold)
                                    // The size label is hidden for SMALL pages.
                                    if(page.pageSize!=PdfPageSize.SMALL) Text(page.pageSize.label,fontSize=6.sp,color=if(isCur)Color(0xFF0A0A1A)else textMuted)
                                    // The "×" only appears when there is more than one page, so at
                                    // least one page always remains. Pages are matched by their
                                    // stored index, not by list position. After removal, curPage
                                    // is clamped to the new last page.
                                    if(pages.size>1) Text("×",fontSize=8.sp,color=if(isCur)Color(0xFF0A0A1A)else Color(0xFFEF767A),modifier=Modifier.clickable{pages=pages.filter{it.index!=i};if(curPage>=pages.size)curPage=(pages.size-1).coerceAtLeast(0)})
                                }
                            }
                        }
                        // Add page button in strip
                        Box(Modifier.height(26.dp).clip(RoundedCornerShape(6.dp)).background(backgroundSurface).clickable{val n=pages.size;pages=pages+PdfPage(n);curPage=n}.padding(horizontal=8.dp),contentAlignment=Alignment.Center){Text("+",fontSize=12.sp,color=textPrimary)}
                    }
                    Text("${pages.size} pág",fontSize=8.sp,color=textMuted)
                    // Counts only the elements on the current page.
                    Text("${elements.count{it.pageIdx==curPage}} el",fontSize=8.sp,color=textMuted)
                    // curPage never goes past the last page.
                    Button(onClick={if(curPage<pages.size-1)curPage++},modifier=Modifier.size(28.dp),shape=RoundedCornerShape(6.dp),colors=ButtonDefaults.buttonColors(containerColor=backgroundSurface),contentPadding=PaddingValues(0.dp)){Text("→",fontSize=12.sp)}
                }
                // Page settings bar
                Row(Modifier.fillMaxWidth().background(backgroundSurface).padding(horizontal=8.dp,vertical=3.dp),verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(4.dp)){
                    // Falls back to "Media" when curPage has no page.
                    Button(onClick={showSizeDialog=true},shape=RoundedCornerShape(6.dp),colors=ButtonDefaults.buttonColors(containerColor=backgroundPrimary),contentPadding=PaddingValues(8.dp,3.dp)){Text("📏 ${pages.getOrNull(curPage)?.pageSize?.label?:"Media"}",fontSize=8.sp)}
                    Button(onClick={showBgDialog=true},shape=RoundedCornerShape(6.dp),colors=ButtonDefaults.buttonColors(containerColor=backgroundPrimary),contentPadding=PaddingValues(8.dp,3.dp)){
                        val bgc=pages.getOrNull(curPage)?.bgColor?:Color.White
                        Box(Modifier.size(10.dp).clip(CircleShape).background(bgc).border(0.5.dp,Color.Gray,CircleShape))
                        Text(" Fondo",fontSize=8.sp)
                    }
                    Spacer(Modifier.weight(1f))
                    // Undo (remove last element on this page)
                    val curPageEls = elements.filter{it.pageIdx==curPage}
                    // Removes the current page's element that comes last in list order. This is
                    // the most recently added one unless the stacking buttons have reordered the
                    // list.
                    Button(onClick={if(curPageEls.isNotEmpty()){val le=curPageEls.last();elements=elements.filter{it.id!=le.id};selId=-1}},enabled=curPageEls.isNotEmpty(),shape=RoundedCornerShape(6.dp),colors=ButtonDefaults.buttonColors(containerColor=backgroundSurface),contentPadding=PaddingValues(8.dp,3.dp)){Text("↩ Atrás",fontSize=8.sp)}
                    // Removes every element on the current page. The selection is cleared even if
                    // the page was already empty.
                    Button(onClick={if(curPageEls.isNotEmpty())elements=elements.filter{it.pageIdx!=curPage};selId=-1},enabled=curPageEls.isNotEmpty(),shape=RoundedCornerShape(6.dp),colors=ButtonDefaults.buttonColors(containerColor=backgroundSurface),contentPadding=PaddingValues(8.dp,3.dp)){Text("🧹 Pág",fontSize=8.sp)}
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
                    onDragCurChange={ dragCur=it }
                )
            }
        }
    )

    // The signature strokes are rasterised into a 400×160 bitmap, scaled to fit with a 10 px margin
    if (showSignDialog) {
        // Worked example of the fit: if the strokes span x from 50 to 250, sx = (400 − 20) / 200 =
        // 1.9, so x = 50 lands at 10 and x = 250 at 390. The x and y scales are independent, so
        // the signature is stretched to fill the box rather than keeping its proportions. When
        // every point shares one x (or one y), that axis keeps a scale of 1 instead of dividing by
        // zero. Strokes with a single point are not drawn.
        AlertDialog(onDismissRequest={showSignDialog=false;signPaths=emptyList()},
            confirmButton={Button(onClick={if(signPaths.isNotEmpty()){val bmpW=400;val bmpH=160;val bmp=android.graphics.Bitmap.createBitmap(bmpW,bmpH,android.graphics.Bitmap.Config.ARGB_8888);val c=android.graphics.Canvas(bmp);c.drawColor(android.graphics.Color.TRANSPARENT,android.graphics.PorterDuff.Mode.CLEAR);val p=Paint().apply{color=android.graphics.Color.BLACK;strokeWidth=4f;style=Paint.Style.STROKE;isAntiAlias=true;strokeCap=Paint.Cap.ROUND;strokeJoin=Paint.Join.ROUND};val allX=signPaths.flatten().map{it.x};val allY=signPaths.flatten().map{it.y};val minX=allX.minOrNull()?:0f;val maxX=allX.maxOrNull()?:bmpW.toFloat();val minY=allY.minOrNull()?:0f;val maxY=allY.maxOrNull()?:bmpH.toFloat();val sx=if(maxX>minX)(bmpW-20f)/(maxX-minX) else 1f;val sy=if(maxY>minY)(bmpH-20f)/(maxY-minY) else 1f;signPaths.forEach{stroke->if(stroke.size>1){val path=android.graphics.Path();path.moveTo((stroke.first().x-minX)*sx+10f,(stroke.first().y-minY)*sy+10f);stroke.drop(1).forEach{pt->path.lineTo((pt.x-minX)*sx+10f,(pt.y-minY)*sy+10f)};c.drawPath(path,p)}};
                // The rasterised signature is added to the current page at ratio (0.5, 0.85), with
                // a fresh id taken from nextId.
                elements=elements+CreatorElement.SignEl(nextId++,curPage,bmp,0.5f,0.85f)}
                showSignDialog=false;signPaths=emptyList();signCurrent=emptyList()},colors=ButtonDefaults.buttonColors(containerColor=orangeAccent),shape=RoundedCornerShape(10.dp)){Text("Insertar firma")}},
            dismissButton={TextButton(onClick={showSignDialog=false;signPaths=emptyList()}){Text("Cancelar",color=textMuted)}},
            title={Text("✍️ Firma",color=textPrimary,fontWeight=FontWeight.Bold)},
            text={Column(verticalArrangement=Arrangement.spacedBy(8.dp),horizontalAlignment=Alignment.Start){
                Text("Usá el dedo para dibujar tu firma en el recuadro:",fontSize=12.sp,color=textMuted)
                // Each drag starts a new stroke and commits it to signPaths when the drag ends.
                // Points are in this box's pixel coordinates, and insertion rescales them, so the
                // box size does not have to match the 400×160 bitmap.
                Box(Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(12.dp)).background(Color.White).border(1.dp,orangeAccent.copy(0.5f),RoundedCornerShape(12.dp)).pointerInput(Unit){detectDragGestures(onDragStart={offset->signCurrent=listOf(offset)},onDrag={change,_->signCurrent=signCurrent+change.position},onDragEnd={signPaths=signPaths+listOf(signCurrent);signCurrent=emptyList()})},contentAlignment=Alignment.TopStart){
                    // Dibujar trazos acumulados
                    Canvas(Modifier.fillMaxSize()){
                        val stroke=Stroke(3f,cap=StrokeCap.Round,join=StrokeJoin.Round)
                        // Committed strokes with fewer than two points are skipped.
                        signPaths.forEach{segment->if(segment.size>1){val path=androidx.compose.ui.graphics.Path();path.moveTo(segment.first().x,segment.first().y);segment.drop(1).forEach{path.lineTo(it.x,it.y)};drawPath(path,Color.Black,style=stroke)}}
                        // The stroke in progress is drawn separately, because it only joins
                        // signPaths when the drag ends.
                        if(signCurrent.size>1){val path=androidx.compose.ui.graphics.Path();path.moveTo(signCurrent.first().x,signCurrent.first().y);signCurrent.drop(1).forEach{path.lineTo(it.x,it.y)};drawPath(path,Color.Black,style=stroke)}
                    }
                    // The placeholder shows only while nothing has been drawn.
                    if(signPaths.isEmpty()&&signCurrent.isEmpty()) Box(Modifier.fillMaxSize(),contentAlignment=Alignment.Center){Text("✍️ Firma aquí",fontSize=14.sp,color=Color.Gray)}
                }
                // Clears both the committed strokes and the one in progress.
                TextButton(onClick={signPaths=emptyList();signCurrent=emptyList()}){Text("🗑 Limpiar",color=textMuted,fontSize=10.sp)}
            }},shape=RoundedCornerShape(20.dp),containerColor=backgroundSurface)
    }

    // ── Page size dialog ───────────────────────────────────────────
    if (showSizeDialog) {
        AlertDialog(onDismissRequest={showSizeDialog=false},
            confirmButton={}, dismissButton={TextButton(onClick={showSizeDialog=false}){Text("Cerrar",color=textMuted)}},
            title={Text("📏 Tamaño de página",color=textPrimary,fontWeight=FontWeight.Bold)},
            text={Column(verticalArrangement=Arrangement.spacedBy(10.dp),horizontalAlignment=Alignment.Start){
                Text("Elegí el tamaño para esta página:",fontSize=12.sp,color=textMuted)
                PdfPageSize.entries.forEach{size->
                    val selected=pages.getOrNull(curPage)?.pageSize==size
                    // Changes only the current page's size, and closes the dialog once a size is
                    // picked.
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(if(selected)orangeAccent.copy(0.15f) else backgroundPrimary).border(1.dp,if(selected)orangeAccent.copy(0.5f) else Color.White.copy(0.06f),RoundedCornerShape(10.dp)).clickable{pages=pages.map{if(it.index==curPage)it.copy(pageSize=size)else it};showSizeDialog=false}.padding(14.dp),verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(12.dp)){
                        // A page is treated as landscape when its width exceeds its height, and
                        // the thumbnail's orientation follows.
                        val landscape=size.w>size.h
                        Box(Modifier.then(if(landscape)Modifier.size(32.dp,22.dp)else Modifier.size(22.dp,32.dp)).clip(RoundedCornerShape(2.dp)).background(Color.White).border(1.dp,if(selected)orangeAccent else Color.Gray.copy(0.4f),RoundedCornerShape(2.dp)))
                        Text(size.label,fontSize=14.sp,color=if(selected)orangeAccent else textPrimary,fontWeight=if(selected)FontWeight.Bold else FontWeight.Normal)
                        // Sizes are in points, truncated to whole numbers for display.
                        Spacer(Modifier.weight(1f)); Text("${size.w.toInt()} × ${size.h.toInt()} pt",fontSize=10.sp,color=textMuted)
                    }}
            }},shape=RoundedCornerShape(20.dp),containerColor=backgroundSurface)
    }

    if (showBgDialog) {
        AlertDialog(onDismissRequest={showBgDialog=false},
            confirmButton={},
            dismissButton={TextButton(onClick={showBgDialog=false}){Text("Cerrar",color=textMuted)}},
            title={Text("🎨 Color de fondo",color=textPrimary,fontWeight=FontWeight.Bold)},
            text={Column(verticalArrangement=Arrangement.spacedBy(12.dp),horizontalAlignment=Alignment.Start){
                Text("Elegí el color de fondo para esta página:",fontSize=12.sp,color=textMuted)
                val colors = listOf(
                    Color.White            to "Blanco",
                    Color(0xFFF5F5DC)      to "Crema",
                    Color(0xFFE3F2FD)      to "Azul claro",
                    Color(0xFFE8F5E9)      to "Verde claro",
                    Color(0xFFFFF9C4)      to "Amarillo",
                    Color(0xFF0A0A0F)      to "Negro",
                    Color(0xFF1A237E)      to "Azul oscuro",
                    Color(0xFF1B5E20)      to "Verde oscuro")
                // With eight colours, chunked(4) gives two rows of four swatches.
                colors.chunked(4).forEach{row->
                    Row(horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.Top){
                        row.forEach{(c,name)->
                            Column(Modifier.clickable{
                                // Changes only the current page's background colour.
                                pages=pages.map{if(it.index==curPage)it.copy(bgColor=c)else it}
                                showBgDialog=false
                            },horizontalAlignment=Alignment.CenterHorizontally,
                                verticalArrangement=Arrangement.Top){
                                // The selected swatch gets a 2 dp border instead of 1 dp. The
                                // border colour is transparent for every colour except white, so
                                // the thicker border only shows on the white swatch.
                                Box(Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)).background(c).border(
                                    if(pages.getOrNull(curPage)?.bgColor==c) 2.dp else 1.dp,
                                    if(c==Color.White)Color.Gray.copy(0.3f)else Color.Transparent,
                                    RoundedCornerShape(8.dp)))
                                Text(name,fontSize=7.sp,color=textMuted,textAlign=TextAlign.Center)
                            }
                        }
                    }
                }
            }},shape=RoundedCornerShape(20.dp),containerColor=backgroundSurface)
    }
}
