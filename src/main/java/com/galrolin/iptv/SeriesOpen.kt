/*
 * Click action that hands its captured series to the onOpen callback.
 */
package com.galrolin.iptv

internal class SeriesOpen(private val onOpen: (SeriesStream) -> Unit, private val s: SeriesStream) : () -> Unit {
    override fun invoke() {
        onOpen(s)
    }
}
