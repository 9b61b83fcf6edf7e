/*
 * Turns a per-channel key function into a lookup by list index.
 */
package com.galrolin.iptv

class ChannelItemKeyAt(
    private val key: (LiveStream) -> Any,
    private val items: List<LiveStream>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
