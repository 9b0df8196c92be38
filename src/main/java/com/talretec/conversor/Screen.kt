/*
 * Defines the fixed set of navigation destinations, each holding a route string. Two destinations
 * have a placeholder segment in their route and provide createRoute to fill it in before
 * navigating.
 */
package com.talretec.conversor

sealed class Screen(val route: String) {
    object Onboarding : Screen("onboarding")
    object Home : Screen("home")
    object Profile : Screen("profile")
    object History : Screen("history")
    object Ocr : Screen("ocr")
    object Premium : Screen("premium")
    object Login : Screen("login")
    object Batch : Screen("batch")
    object FileViewer : Screen("file_viewer")
    object Watermark : Screen("watermark")
    object Support : Screen("support")
    object PdfCreator : Screen("pdf_creator")
    object PdfEditor : Screen("pdf_editor")
    object Signature : Screen("signature")
    object SignaturePlacement : Screen("signature_placement/{page}") {
        /**
         * Puts the page number into the {page} slot, e.g. createRoute(3) gives
         * "signature_placement/3".
         */
        fun createRoute(page: Int) = "signature_placement/$page"
    }
    object Conversion : Screen("conversion/{type}") {
        /**
         * Builds the concrete route from any string, with no checks on the value.
         */
        fun createRoute(type: String) = "conversion/$type"
    }
}
