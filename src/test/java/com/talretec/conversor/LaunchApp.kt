/*
 * Launches the real MainActivity through its compose rule, waits for idle, prints every text in
 * the unmerged semantics tree, and then draws the window's decor view into a PNG file.
 */
package com.talretec.conversor

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * The app's start on the Robolectric host (README: the start command; left out of the test run):
 * MainActivity opens, the texts of its first screen are printed and a screenshot goes to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class LaunchApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Takes a node's own Text values first and then its children's, depth first, so the texts
     * print in tree order, and a node without Text adds nothing.
     */
    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + children.flatMap { it.texts() }

    @Test
    fun start() {
        rule.waitForIdle()
        println("=== Conversor: primera pantalla ===")
        // The unmerged tree keeps each text on its own node, so no text is hidden inside a merged
        // parent.
        rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().texts().forEach { println(it) }
        val view = rule.activity.window.decorView
        // The bitmap takes the decor view's laid-out size, which the qualifiers above fix.
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        // The screenshot.dir system property chooses the folder, and target is used when it is
        // unset; mkdirs creates the folder if it is missing.
        val out = File(System.getProperty("screenshot.dir", "target"), "screenshot.png")
        out.parentFile?.mkdirs()
        out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Captura: ${out.absolutePath}")
    }
}
