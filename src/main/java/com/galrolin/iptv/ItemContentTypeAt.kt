/*
 * Turns a per-item content-type function into an index-based lambda for lazy lists.
 */
package com.galrolin.iptv

fun <T> ItemContentTypeAt(items: List<T>, contentType: (T) -> Any?) =
    { i: Int -> contentType(items[i]) }
