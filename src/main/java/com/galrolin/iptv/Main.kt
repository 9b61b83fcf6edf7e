package com.galrolin.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import javax.swing.SwingUtilities
import kotlinx.coroutines.delay

// Dark palette.
val Bg = Color(0xFF0B0E14)
val Sidebar = Color(0xFF11172A)
val Card = Color(0xFF10141F)
val TextHi = Color(0xFFE8EEFC)
val TextMid = Color(0xFF8FA3C8)
val Accent = Color(0xFFFFC94D)        // warm gold
val AccentDark = Color(0xFF0B0E14)
val Danger = Color(0xFFFF6B6B)

@Composable
fun App() {
    // Kept across recompositions, so every screen shares one view model.
    val vm = remember { DesktopViewModel() }
    // Keyed on Unit, so it runs once while App stays in the composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.restoreSession(); vm.startScheduler() }

    var tab by remember { mutableStateOf(Tab.LIVE) }
    var liveChannel by remember { mutableStateOf<LiveStream?>(null) }   // non-null => fullscreen live
    var multiView by remember { mutableStateOf(false) }
    var vodPlaying by remember { mutableStateOf<VodPlaying?>(null) }     // non-null => fullscreen vod
    var showSeries by remember { mutableStateOf<SeriesStream?>(null) }
    var selectedMovie by remember { mutableStateOf<VodStream?>(null) }

    // Invalidate and repaint the window a couple of times after the
    // full-screen players open or close.
    LaunchedEffect(liveChannel, vodPlaying, multiView) {
        delay(50)
        SwingUtilities.invokeLater { FullscreenController.window?.invalidate(); FullscreenController.window?.repaint() }
        delay(150)
        SwingUtilities.invokeLater { FullscreenController.window?.invalidate(); FullscreenController.window?.repaint() }
    }

    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Accent, onPrimary = AccentDark, background = Bg, onBackground = TextHi,
            surface = Card, onSurface = TextHi,
        ),
    ) {
        Box(Modifier.fillMaxSize().background(Bg), contentAlignment = Alignment.TopStart) {
            // Copied to a local so the branches below can smart-cast it to each state.
            val s = vm.state
            when (s) {
                is AppState.Pairing -> PairingScreen(vm)
                is AppState.NeedsUnlock -> UnlockScreen(vm, s.name)
                is AppState.Loading -> CenteredBox { CircularProgressIndicator(color = Accent) }
                is AppState.Error -> CenteredBox {
                    Text(s.message, color = Danger)
                    // Retry runs session restore again from the error state.
                    Button(onClick = { vm.restoreSession() }) { Text("Retry") }
                }
                is AppState.Ready -> {
                    Column(Modifier.fillMaxSize()) {
                        TabBar(tab) { tab = it }
                        Box(Modifier.weight(1f)) {
                            when (tab) {
                                Tab.LIVE -> LiveTvScreen(vm, s, { liveChannel = it }, onMultiView = { multiView = true })
                                Tab.MOVIES -> MoviesScreen(vm, { showSeries = it }, { selectedMovie = it })
                                Tab.SERIES -> SeriesScreen(vm, onOpenSeries = { showSeries = it })
                                Tab.WATCHLIST -> WatchlistScreen(vm, onPlayMovie = { selectedMovie = it }, onOpenSeries = { showSeries = it })
                                Tab.SEARCH -> SearchScreen(vm, s, onPlayLive = { liveChannel = it }, onPlayMovie = { selectedMovie = it }, onOpenSeries = { showSeries = it })
                                Tab.DOWNLOADS -> DownloadsScreen(vm) { file, title, id ->
                                    vodPlaying = VodPlaying(title, file.toURI().toString(), "vod:download:$id", id, null, false, null)
                                }
                                Tab.RECORDINGS -> RecordingsScreen(vm, s) { file, title, id ->
                                    vodPlaying = VodPlaying(title, file.toURI().toString(), "vod:download:$id", id, null, false, null)
                                }
                                Tab.SETTINGS -> SettingsScreen(vm)
                            }
                        }
                    }

                    // Overlays are drawn after the tab content, so they cover it; later ones sit
                    // above earlier ones, with the VOD player on top.
                    selectedMovie?.let { m ->
                        MovieDetailScreen(vm, m, { selectedMovie = null }) { forceStartPos ->
                            val c = vm.creds
                            if (c != null) {
                                // A movie with no container extension is requested as "mp4".
                                val url = c.movieUrl(m.streamId, m.containerExtension ?: "mp4")
                                val key = "vod:movie:${m.streamId}"
                                vodPlaying = VodPlaying(m.name, url, key, m.streamId, m.poster(), false, null, forceStartPos)
                            }
                        }
                    }

                    showSeries?.let { show ->
                        SeriesDetailScreen(vm, show, { showSeries = null }) { allEps, idx, forceStartPos ->
                            val ep = allEps.getOrNull(idx) ?: return@SeriesDetailScreen
                            val c = vm.creds ?: return@SeriesDetailScreen
                            val url = c.seriesUrl(ep.id, ep.containerExtension ?: "mp4")
                            val key = "series:${ep.id}"
                            // With no episode title this gives "Show — Episode 3" for episode
                            // number 3.
                            val title = "${show.name} \u2014 ${ep.title ?: "Episode ${ep.episodeNum}"}"
                            // Plays the following episode, if there is one.
                            val next: (() -> Unit)? = allEps.getOrNull(idx + 1)?.let { nextEp ->
                                {
                                    val nextKey = "series:${nextEp.id}"
                                    val nextTitle = "${show.name} \u2014 ${nextEp.title ?: "Episode ${nextEp.episodeNum}"}"
                                    // The queued episode is created with a null next action.
                                    vodPlaying = VodPlaying(
                                        nextTitle, c.seriesUrl(nextEp.id, nextEp.containerExtension ?: "mp4"), nextKey,
                                        nextEp.id, show.cover, true, null, null, show.seriesId,
                                    )
                                }
                            }
                            vodPlaying = VodPlaying(title, url, key, ep.id, show.cover, true, next, forceStartPos, show.seriesId)
                        }
                    }

                    liveChannel?.let { ch ->
                        val url = vm.streamUrlFor(ch)
                        if (url != null) {
                            LivePlayerScreen(ch, url, vm, { liveChannel = null })
                        } else {
                            // Without a stream URL the selection is cleared and no player opens.
                            liveChannel = null
                        }
                    }

                    if (multiView) {
                        MultiViewScreen(s.channels, vm, { multiView = false })
                    }

                    vodPlaying?.let { vp ->
                        key(vp.key) {
                            VodPlayerScreen(vp, vm, { vodPlaying = null })
                        }
                    }
                }
            }
        }
    }
}
