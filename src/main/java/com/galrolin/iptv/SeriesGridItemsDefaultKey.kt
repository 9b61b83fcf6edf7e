package com.galrolin.iptv

/**
 * Yields null for every grid item, whatever the item holds.
 */
object SeriesGridItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
