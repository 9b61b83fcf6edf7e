/*
 * Click handler that toggles one live stream's favorite by streamId.
 */
package com.galrolin.iptv

class ToggleFavoriteAction(
    private val vm: DesktopViewModel,
    private val ch: LiveStream,
) : () -> Unit {
    override fun invoke() {
        vm.toggleFavorite(ch.streamId)
    }
}
