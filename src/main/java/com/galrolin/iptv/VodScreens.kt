package com.galrolin.iptv

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.io.File

@Composable
fun MoviesScreen(vm: DesktopViewModel, onOpenSeries: (SeriesStream) -> Unit, onOpenMovie: (VodStream) -> Unit) { Text("Offen: Issue 5") }

@Composable
fun SeriesScreen(vm: DesktopViewModel, onOpenSeries: (SeriesStream) -> Unit) { Text("Offen: Issue 5") }

@Composable
fun MovieDetailScreen(vm: DesktopViewModel, movie: VodStream, onBack: () -> Unit, onPlay: (Long?) -> Unit) { Text("Offen: Issue 5") }

@Composable
fun SeriesDetailScreen(vm: DesktopViewModel, show: SeriesStream, onBack: () -> Unit, onPlayEpisode: (List<SeriesEpisode>, Int, Long?) -> Unit) { Text("Offen: Issue 5") }

@Composable
fun EpisodeRow(vm: DesktopViewModel, show: SeriesStream, episode: SeriesEpisode, onClick: () -> Unit) { Text("Offen: Issue 5") }

@Composable
fun SearchScreen(vm: DesktopViewModel, state: AppState.Ready, onPlayLive: (LiveStream) -> Unit, onPlayMovie: (VodStream) -> Unit, onOpenSeries: (SeriesStream) -> Unit) { Text("Offen: Issue 5") }

@Composable
fun SearchResultRow(poster: String?, tmdb: String?, title: String, subtitle: String, onClick: () -> Unit) { Text("Offen: Issue 5") }

@Composable
fun WatchlistScreen(vm: DesktopViewModel, onPlayMovie: (VodStream) -> Unit, onOpenSeries: (SeriesStream) -> Unit) { Text("Offen: Issue 5") }
