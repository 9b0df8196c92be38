/*
 * Draws the top of a premium-plan card as a full-width centered column: a small orange badge, the
 * plan title, a large price row and a billing note, all fixed text styled with theme colors and
 * fonts.
 */
package com.talretec.conversor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talretec.conversor.ui.theme.bebasNeue
import com.talretec.conversor.ui.theme.orangeAccent
import com.talretec.conversor.ui.theme.textMuted
import com.talretec.conversor.ui.theme.textPrimary

/**
 * Being a ColumnScope extension, this can only be called from inside a Column's content.
 */
@Composable
fun ColumnScope.PremiumScreenCardContent() {
    // Padding comes after fillMaxWidth, so the content is inset 24dp inside the full parent width.
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The background is applied before the padding, so the orange rounded fill also covers the
        // 16dp and 4dp padding around the label.
        Box(
            modifier = Modifier
                .background(orangeAccent, RoundedCornerShape(8.dp))
                .padding(horizontal = 16.dp, vertical = 4.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text("⚡ ACCESO COMPLETO", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        }
        Spacer(Modifier.height(12.dp))
        Text("Plan Premium", color = textPrimary, fontSize = 22.sp, fontFamily = bebasNeue, letterSpacing = 1.sp)
        // Bottom alignment lines the small "$" and "ARS" up with the foot of the 48sp amount, and
        // their 6dp and 8dp bottom paddings raise them above the row's lower edge.
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Center) {
            Text("$", color = orangeAccent, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 6.dp))
            Text("2.500", color = orangeAccent, fontSize = 48.sp, fontFamily = bebasNeue, letterSpacing = 1.sp)
            Text(" ARS", color = textMuted, fontSize = 16.sp, modifier = Modifier.padding(bottom = 8.dp))
        }
        Text("por mes · cancelá cuando quieras", color = textMuted, fontSize = 12.sp)
    }
}
