/*
 * Turns a per-category key function into a lookup by list index.
 */
package com.galrolin.iptv

class CategoryItemKeyAt(
    private val key: (Category) -> Any,
    private val items: List<Category>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
