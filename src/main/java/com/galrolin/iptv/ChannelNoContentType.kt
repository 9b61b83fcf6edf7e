/*
 * Content-type function that gives every channel the same null type.
 */
package com.galrolin.iptv

object ChannelNoContentType : (LiveStream) -> Any? {
    override fun invoke(item: LiveStream): Any? = null
}
