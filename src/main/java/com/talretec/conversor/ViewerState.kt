/*
 * Holds paths and a file name as mutable process-wide shared state.
 */
package com.talretec.conversor

object ViewerState {
    var filePath: String = ""
    var fileName: String = ""
    var editorPath: String = ""
}
