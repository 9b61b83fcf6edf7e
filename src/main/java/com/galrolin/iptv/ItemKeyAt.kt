/*
 * Turns a per-item key function into an index lookup; an index outside items throws.
 */
package com.galrolin.iptv

fun <T> ItemKeyAt(items: List<T>, key: (T) -> Any) =
    { i: Int -> key(items[i]) }
