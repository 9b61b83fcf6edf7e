/*
 * Adapts a per-category content-type function to an index lookup over items.
 */
package com.galrolin.iptv

class CategoryContentTypeAt(
    private val contentType: (Category) -> Any?,
    private val items: List<Category>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
