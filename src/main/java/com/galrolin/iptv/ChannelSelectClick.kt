/*
 * Callable click handler that writes its one channel into the shared selection state.
 */
package com.galrolin.iptv

import androidx.compose.runtime.MutableState

internal class ChannelSelectClick(
    private val ch: LiveStream,
    private val selectedChannel: MutableState<LiveStream?>,
) : () -> Unit {
    override fun invoke() {
        selectedChannel.value = ch
    }
}
