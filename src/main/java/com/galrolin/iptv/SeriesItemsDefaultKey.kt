package com.galrolin.iptv

/**
 * Yields null for every item, whatever the item holds.
 */
object SeriesItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
