/*
 * Process-wide mutable holder for a signature Uri string, text and colour name.
 */
package com.talretec.conversor

object SignatureState {
    var uri: String = ""
    var text: String = ""
    var colorName: String = "BLACK"
}
