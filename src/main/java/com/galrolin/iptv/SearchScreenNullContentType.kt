/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.galrolin.iptv

object SearchScreenNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
