/*
 * Maps a list index to contentType applied to the item at that index.
 */
package com.galrolin.iptv

internal class ProgrammeItemsContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
