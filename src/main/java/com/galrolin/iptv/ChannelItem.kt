/*
 * Renders one channel row by index, passing the row its favorite flag and three handlers that act
 * on the view model and shared MutableState holders.
 */
package com.galrolin.iptv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class ChannelItem(
    private val items: List<LiveStream>,
    private val vm: DesktopViewModel,
    private val onPlay: (LiveStream) -> Unit,
    private val pinFor: MutableState<LiveStream?>,
    private val channelMenuFor: MutableState<LiveStream?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val ch = items[index]
        // Favorite status is read by stream id from the view model on each composition.
        val fav = vm.favorites.contains(ch.streamId)
        val onToggleFav = remember(vm, ch) { ToggleFavoriteAction(vm, ch) }
        val onClick = remember(ch, onPlay) { PlayChannelClick(ch, onPlay, pinFor) }
        val onLongClick = remember(ch) { ChannelMenuClick(ch, channelMenuFor) }
        ChannelRow(ch, vm, fav, onToggleFav, onClick, onLongClick)
    }
}
