/*
 * Stateless singleton function: for any item, null included, invoking it always yields null.
 */
package com.galrolin.iptv

object SeriesItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
