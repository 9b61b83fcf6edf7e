/*
 * Long-click handler that records which channel the menu is for in shared state.
 */
package com.galrolin.iptv

import androidx.compose.runtime.MutableState

internal class ChannelMenuClick(
    private val ch: LiveStream,
    private val channelMenuFor: MutableState<LiveStream?>,
) : () -> Unit {
    override fun invoke() {
        channelMenuFor.value = ch
    }
}
