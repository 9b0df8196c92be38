/*
 * Shows the first-run introduction as a swipeable set of pages with page dots and a button that
 * either advances or finishes. The page list fixes the pager's page count and the number of dots.
 * The pager state's current page drives the dot highlight, the button label and whether the button
 * finishes. Both the skip link and the button on the last page call onFinish; nothing here records
 * that onboarding was seen.
 */
package com.talretec.conversor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talretec.conversor.ui.theme.backgroundPrimary
import com.talretec.conversor.ui.theme.backgroundSurface
import com.talretec.conversor.ui.theme.bebasNeue
import com.talretec.conversor.ui.theme.orangeAccent
import com.talretec.conversor.ui.theme.textMuted
import com.talretec.conversor.ui.theme.textPrimary
import kotlinx.coroutines.launch

/**
 * Each entry is icon, title and subtitle; adding an entry adds a page and a dot with no other
 * change.
 */
private val onboardingPages = listOf(
    OnboardingPage("🔄", "Convertí cualquier archivo", "PDF, Word, Excel, PowerPoint, imágenes, TXT y HTML en segundos"),
    OnboardingPage("✍️", "Firmá y editá tus PDF", "Firma con huella o dibujo, marca de agua y un editor completo"),
    OnboardingPage("🔍", "Extraé texto con OCR", "Pasá fotos y documentos escaneados a texto editable"),
    OnboardingPage("📋", "Todo en tu historial", "Abrí, compartí e importá tus archivos cuando quieras"),
)

@Composable
fun OnboardingScreen(onFinish: () -> Unit) {
    // The page count is given as a lambda that reads the list size.
    val pagerState = rememberPagerState { onboardingPages.size }
    val scope = rememberCoroutineScope()
    // Recomputed on every recomposition, so it follows swipes as well as button taps.
    val isLast = pagerState.currentPage == onboardingPages.lastIndex

    Column(
        modifier = Modifier.fillMaxSize().background(backgroundPrimary).safeDrawingPadding().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Skips straight to the end from any page.
            TextButton(onClick = onFinish) { Text("Saltar", color = textMuted, fontSize = 14.sp) }
        }
        // weight(1f) gives the pager all the height left between the skip row and the bottom
        // controls.
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { index ->
            val page = onboardingPages[index]
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A fixed 120 dp rounded square holds the emoji icon.
                Box(
                    modifier = Modifier.size(120.dp).clip(RoundedCornerShape(32.dp)).background(backgroundSurface),
                    contentAlignment = Alignment.Center
                ) { Text(page.icon, fontSize = 56.sp) }
                Spacer(Modifier.height(32.dp))
                Text(page.title, color = textPrimary, fontSize = 32.sp, fontFamily = bebasNeue,
                    letterSpacing = 2.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(12.dp))
                Text(page.subtitle, color = textMuted, fontSize = 15.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 16.dp))
            }
        }
        // Dots: the current page's dot is wider and orange.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(vertical = 24.dp)) {
            // With four pages and currentPage 2, the third dot is 24 dp wide and orange, while the
            // others stay 8 dp and faint.
            onboardingPages.indices.forEach { i ->
                Box(
                    Modifier.height(8.dp).width(if (i == pagerState.currentPage) 24.dp else 8.dp)
                        .clip(CircleShape)
                        .background(if (i == pagerState.currentPage) orangeAccent else Color.White.copy(alpha = 0.2f))
                )
            }
        }
        // Before the last page, the tap animates to currentPage + 1 in a coroutine; on the last
        // page it calls onFinish instead, so the index never runs past lastIndex.
        Button(
            onClick = { if (isLast) onFinish() else scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) } },
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = orangeAccent)
        ) {
            // The label follows isLast, switching to the finish wording on the final page.
            Text(if (isLast) "COMENZAR" else "SIGUIENTE", color = Color.White, fontSize = 16.sp,
                fontFamily = bebasNeue, letterSpacing = 1.sp)
        }
    }
}
