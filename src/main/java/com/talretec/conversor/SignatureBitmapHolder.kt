/*
 * Holds one process-wide, mutable signature bitmap that stays null until something assigns it.
 */
package com.talretec.conversor

import android.graphics.Bitmap

object SignatureBitmapHolder {
    var bitmap: Bitmap? = null
}
