/*
 * Returns null for any item; fits ItemContentTypeFn's contentType parameter.
 */
package com.galrolin.iptv

internal object NoItemKey : (Any?) -> Any? {
        override fun invoke(item: Any?) = null
}
