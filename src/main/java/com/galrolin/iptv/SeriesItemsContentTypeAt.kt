/*
 * Turns a list index into the content type that contentType gives for that item.
 */
package com.galrolin.iptv

class SeriesItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
