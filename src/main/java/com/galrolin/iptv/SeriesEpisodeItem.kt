/*
 * Renders one episode row. A click plays that episode from within the flattened episode list of
 * all seasons.
 */
package com.galrolin.iptv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class SeriesEpisodeItem(
    private val items: List<SeriesEpisode>,
    private val seasons: List<SeriesSeason>,
    private val vm: DesktopViewModel,
    private val show: SeriesStream,
    private val onPlayEpisode: (SeriesStream, List<SeriesEpisode>, Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val ep = items[index]
        val all = seasons.flatMap { it.episodes.orEmpty() }
        // Gives the episode's position across every season. For example, if season 1 has 10
        // episodes, season 2's third episode gets index 12. The result is -1 if the id is missing.
        val idx = all.indexOfFirst { it.id == ep.id }
        val onClick = remember(onPlayEpisode, all, idx) {
            { onPlayEpisode(show, all, idx) }
        }
        EpisodeRow(vm, show, ep, onClick)
    }
}
