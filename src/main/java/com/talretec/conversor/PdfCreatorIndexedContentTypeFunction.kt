package com.talretec.conversor

/**
 * Returning null for every index leaves all items under one content type.
 */
class PdfCreatorIndexedContentTypeFunction(
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is only read; no content type is assigned.
        items[index]
        return null
    }
}
