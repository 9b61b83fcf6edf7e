/*
 * A content-type function that ignores its item and always returns null.
 */
package com.galrolin.iptv

object NullContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
