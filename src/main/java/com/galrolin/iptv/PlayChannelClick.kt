/*
 * Plays the clicked channel, unless ChannelPrefs marks its stream id locked; then it is stored in
 * pinFor.
 */
package com.galrolin.iptv

import androidx.compose.runtime.MutableState

internal class PlayChannelClick(
    private val ch: LiveStream,
    private val onPlay: (LiveStream) -> Unit,
    private val pinFor: MutableState<LiveStream?>,
) : () -> Unit {
    override fun invoke() {
        if (ChannelPrefs.isLocked(ch.streamId)) pinFor.value = ch else onPlay(ch)
    }
}
