/*
 * Turns a content-type function that takes a movie into a lookup by list index.
 */
package com.galrolin.iptv

class SearchScreenItemContentType(
    private val contentType: (VodStream) -> Any?,
    private val items: List<VodStream>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
