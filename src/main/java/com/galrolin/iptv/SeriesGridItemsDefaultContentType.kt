/*
 * Single shared function object that ignores the item it receives and always returns null.
 */
package com.galrolin.iptv

object SeriesGridItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
