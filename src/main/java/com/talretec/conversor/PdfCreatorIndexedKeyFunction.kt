/*
 * Maps an index to a key from the index and its item.
 */
package com.talretec.conversor

class PdfCreatorIndexedKeyFunction(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
