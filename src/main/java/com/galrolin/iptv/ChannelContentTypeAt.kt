/*
 * Adapts a per-channel content-type function to an index lookup over items.
 */
package com.galrolin.iptv

class ChannelContentTypeAt(
    private val contentType: (LiveStream) -> Any?,
    private val items: List<LiveStream>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
