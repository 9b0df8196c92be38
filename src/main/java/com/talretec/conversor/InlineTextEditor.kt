/*
 * Builds the Compose UI for typing a text box and setting its format: InlineTextState holds the
 * text and its formatting, and both TextFormatToolbar and InlineTextField read one state and
 * report each edit through onChange as a copy. Neither composable keeps the state itself, so the
 * caller must store what onChange returns and pass it back to both. That shared state is how a
 * toolbar tap restyles the text in the field. Finishing goes out through callbacks: the toolbar's
 * ✓ and ✕ buttons, or the keyboard's Done action in the field. FmtBtn is the small toggle button
 * used by the toolbar's first row.
 */
package com.talretec.conversor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talretec.conversor.ui.theme.backgroundSurface
import com.talretec.conversor.ui.theme.orangeAccent
import com.talretec.conversor.ui.theme.textMuted
import com.talretec.conversor.ui.theme.textPrimary

// ─── Estado del texto en edición ──────────────────────────────────────────────

// The text and format being typed, and where it goes on the page as ratios of its size.
data class InlineTextState(
    val text: String = "",
    val fontSize: Float = 14f,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val font: PdfFont = PdfFont.DEFAULT,
    val align: PdfTextAlign = PdfTextAlign.LEFT,
    val color: Color = Color.Black,
    val bgColor: Color = Color.Transparent,
    val xRatio: Float = 0f,
    val yRatio: Float = 0f
)

// ─── Toolbar ──────────────────────────────────────────────────────────────────

@Composable
fun TextFormatToolbar(
    state: InlineTextState,
    onChange: (InlineTextState) -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit
) {
    /**
     * Four stacked rows: size, style, alignment and confirm/cancel; then font; then text colour;
     * then box background. Each row has its own remembered scroll state, so a row wider than the
     * screen scrolls sideways on its own.
     */
    Column(
        modifier             = Modifier
            .fillMaxWidth()
            .background(Color(0xFF12122A))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Fila 1: Tamaño | B/I/U | Alineación | Confirmar/Cancelar
        Row(
            modifier              = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment     = Alignment.CenterVertically
        ) {
            // Lowers the size in 2pt steps and clamps at 6. For example, 7 minus 2 gives 5, which
            // is raised to 6; 14 steps down through 12, 10 and 8 to 6.
            FmtBtn("A-", false, onClick = {
                onChange(state.copy(fontSize = (state.fontSize - 2f).coerceAtLeast(6f)))
            })
            // Shows the current size truncated to a whole number, so 14.0 reads "14pt" and a
            // fractional size such as 13.5 reads "13pt".
            Box(
                modifier = Modifier.clip(RoundedCornerShape(6.dp))
                    .background(backgroundSurface).padding(horizontal = 8.dp, vertical = 5.dp)
            ) { Text("${state.fontSize.toInt()}pt", color = textPrimary, fontSize = 11.sp) }
            // Raises the size in 2pt steps, capped at 72. For example, 71 plus 2 gives 73, which
            // is cut back to 72.
            FmtBtn("A+", false, onClick = {
                onChange(state.copy(fontSize = (state.fontSize + 2f).coerceAtMost(72f)))
            })

            // Fixed gap that visually separates the size controls from the style toggles.
            Spacer(Modifier.width(4.dp))

            // Each style toggle draws its own letter in its style and is highlighted while its
            // flag is true. A tap flips only that flag through copy, so the other format fields
            // stay as they were.
            FmtBtn("N",  state.bold,      bold = true,      onClick = { onChange(state.copy(bold        = !state.bold)) })
            FmtBtn("I",  state.italic,    italic = true,     onClick = { onChange(state.copy(italic      = !state.italic)) })
            FmtBtn("U",  state.underline, underline = true,  onClick = { onChange(state.copy(underline   = !state.underline)) })

            // Same fixed gap, here between the style toggles and the alignment buttons.
            Spacer(Modifier.width(4.dp))

            // One button per PdfTextAlign entry, labelled with its icon; the trailing lambda is
            // FmtBtn's onClick. Since state.align holds a single value, exactly one of these
            // buttons is highlighted at a time.
            PdfTextAlign.entries.forEach { align ->
                FmtBtn(align.icon, state.align == align) { onChange(state.copy(align = align)) }
            }

            // Placed before the confirm and cancel buttons, which are laid out at the end of the
            // row after it.
            Spacer(Modifier.weight(1f))

            // Confirmar
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFF1B7A3E))
                    .clickable { onConfirm() }
                    .padding(horizontal = 14.dp, vertical = 6.dp)
            ) { Text("✓", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold) }

            // Cancelar
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFF5C1A1A))
                    .clickable { onCancel() }
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            ) { Text("✕", color = Color(0xFFE53935), fontSize = 14.sp) }
        }

        // Fila 2: Fuentes
        Row(
            modifier              = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment     = Alignment.CenterVertically
        ) {
            // Label in front of the font chips.
            Text("Fuente:", color = textMuted, fontSize = 10.sp)
            // One chip per PdfFont entry. Each label is drawn in that font's own family, so the
            // chip previews the typeface. The selected chip gets the accent fill, white bold text
            // and is the one matched by state.font.
            PdfFont.entries.forEach { f ->
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (state.font == f) orangeAccent else backgroundSurface)
                        .clickable { onChange(state.copy(font = f)) }
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                ) {
                    // Colour, weight and family are all derived from the same selected test, so
                    // the selected chip's text and background change together.
                    Text(
                        f.label,
                        color      = if (state.font == f) Color.White else textMuted,
                        fontSize   = 10.sp,
                        fontWeight = if (state.font == f) FontWeight.Bold else FontWeight.Normal,
                        fontFamily = f.family
                    )
                }
            }
        }

        // Fila 3: Color de texto
        Row(
            modifier              = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment     = Alignment.CenterVertically
        ) {
            // Label in front of the text colour swatches.
            Text("Texto:", color = textMuted, fontSize = 10.sp)
            // Fixed palette of text colours. The selected ring is drawn when state.color equals
            // the swatch by value, so a colour not in this list leaves no swatch ringed. An
            // unselected white swatch gets a faint gray border so it stays visible; the other
            // unselected swatches get a transparent border.
            listOf(
                Color.Black, Color.White, Color(0xFFFF6B00),
                Color.Red, Color.Blue, Color(0xFF4CAF50),
                Color(0xFFFFD700), Color(0xFF9C27B0), Color(0xFF00BCD4), Color(0xFF795548)
            ).forEach { c ->
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(c)
                        .border(
                            if (state.color == c) 2.5.dp else 0.5.dp,
                            if (state.color == c) orangeAccent else if (c == Color.White) Color.Gray.copy(.4f) else Color.Transparent,
                            CircleShape
                        )
                        .clickable { onChange(state.copy(color = c)) }
                )
            }
        }

        // Fila 4: Color de FONDO de la caja
        Row(
            modifier              = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment     = Alignment.CenterVertically
        ) {
            // Background swatches, with Color.Transparent as the "no fill" choice. Transparent is
            // painted as a faint white disc marked with ∅, so it shows up on the dark toolbar, and
            // every swatch keeps a gray border unless it is the selected one.
            Text("Fondo:", color = textMuted, fontSize = 10.sp)
            // Transparente
            listOf(
                Color.Transparent to "∅",
                Color.White to "",
                Color(0xFFFFFFCC) to "",
                Color(0xFFCCE5FF) to "",
                Color(0xFFCCFFCC) to "",
                Color(0xFFFFCCCC) to "",
                Color(0xFFE8D5FF) to "",
                Color.Black to ""
            ).forEach { (c, label) ->
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(if (c == Color.Transparent) Color.White.copy(.08f) else c)
                        .border(
                            if (state.bgColor == c) 2.5.dp else 0.5.dp,
                            if (state.bgColor == c) orangeAccent else Color.Gray.copy(.3f),
                            CircleShape
                        )
                        .clickable { onChange(state.copy(bgColor = c)) },
                    contentAlignment = Alignment.Center
                ) { if (c == Color.Transparent) Text("∅", color = textMuted, fontSize = 9.sp) }
            }
        }
    }
}

// ─── Campo de texto inline ────────────────────────────────────────────────────

@Composable
fun InlineTextField(
    state: InlineTextState,
    canvasW: Float,
    canvasH: Float,
    onChange: (InlineTextState) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // Remembered so the same requester survives recompositions. It is attached to the text field
    // below, which is what requestFocus targets.
    val focusRequester = remember { FocusRequester() }

    // Keyed on Unit, so this runs once when the field enters composition. Typing and toolbar
    // changes recompose the field without asking for focus again.
    LaunchedEffect(Unit) {
        try { focusRequester.requestFocus() } catch (e: Exception) {}
    }

    // Rebuilt from state on every recomposition, so size, weight, italic, font, underline, colour
    // and alignment chosen in the toolbar apply at once to the text being typed.
    val composeStyle = TextStyle(
            color          = state.color,
            fontSize       = state.fontSize.sp,
            fontWeight     = if (state.bold)      FontWeight.Bold else FontWeight.Normal,
            fontStyle      = if (state.italic)    FontStyle.Italic else FontStyle.Normal,
            fontFamily     = state.font.family,
            textDecoration = if (state.underline) TextDecoration.Underline else null,
            textAlign      = state.align.compose
        )
    val density = LocalDensity.current

    // Editor frame shifted 4dp down with an accent border. A transparent bgColor is shown as
    // almost opaque white so the text stays readable; any other bgColor is shown as it is.
    Box(
        modifier = Modifier
            .offset(x = 0.dp, y = 4.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(
                if (state.bgColor == Color.Transparent) Color.White.copy(alpha = 0.97f)
                else state.bgColor
            )
            .border(2.dp, orangeAccent, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp)
    ) {
        // Controlled field: it shows state.text and sends each edit back through onChange. If the
        // caller does not feed the new state back, typed characters do not appear. Done confirms
        // only non-blank text; empty or whitespace-only text such as "   " calls onDismiss
        // instead.
        BasicTextField(
            value           = state.text,
            onValueChange   = { onChange(state.copy(text = it)) },
            textStyle       = composeStyle,
            modifier        = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .focusRequester(focusRequester),
            cursorBrush     = SolidColor(orangeAccent),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Text, capitalization = KeyboardCapitalization.Sentences,
                autoCorrectEnabled = true, imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(
                onDone = { if (state.text.isNotBlank()) onConfirm() else onDismiss() }
            ),
            decorationBox   = { innerText ->
                Box {
                    // Placeholder appears only while the text is truly empty; whitespace-only text
                    // hides it. It uses the current size and font, so it previews how the typed
                    // text will look.
                    if (state.text.isEmpty())
                        // Drawn first in the Box, so the real text content rendered after it sits
                        // on top.
                        Text(
                            "Escribí el texto aquí...",
                            color    = Color.Gray.copy(.5f),
                            fontSize = state.fontSize.sp,
                            fontFamily = state.font.family
                        )
                    // The field's own text and cursor; the decoration box must call it or nothing
                    // can be seen or edited.
                    innerText()
                }
            }
        )
    }
}

// ─── Helper botón toolbar ─────────────────────────────────────────────────────

@Composable
fun FmtBtn(
    label: String,
    active: Boolean,
    bold: Boolean = false,
    italic: Boolean = false,
    underline: Boolean = false,
    onClick: () -> Unit
) {
    // Active buttons get the accent fill and no border; inactive ones get the surface colour plus
    // a 1dp faint white outline.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (active) orangeAccent else backgroundSurface)
            .border(
                width = if (!active) 1.dp else 0.dp,
                color = Color.White.copy(alpha = 0.08f),
                shape = RoundedCornerShape(6.dp)
            )
            .clickable { onClick() }
            .padding(horizontal = 9.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center
    ) {
        // Weight is bold when the bold flag is set or the button is active, so every highlighted
        // button is bold. Italic and underline depend only on their own flags.
        Text(
            label,
            color      = if (active) Color.White else textPrimary,
            fontSize   = 12.sp,
            fontWeight = if (bold || active) FontWeight.Bold else FontWeight.Normal,
            fontStyle  = if (italic)  FontStyle.Italic  else FontStyle.Normal,
            textDecoration = if (underline) TextDecoration.Underline else null
        )
    }
}
