/*
 * Provides the movie and series detail pages and the episode row used inside the series page. Both
 * pages load their metadata in effects keyed on the title being shown. Playback positions come
 * from ResumeStore through polled, which re-reads the store every second until the composable
 * leaves. Play, resume, download and watchlist actions go through the view model, VodDownloader or
 * the callbacks from the caller. The watchlist items they toggle use the kinds "movie" and
 * "series" that the watchlist screen checks.
 */
package com.galrolin.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Ein Wert aus einem Store, jede Sekunde neu gelesen (der Player schreibt ihn im Hintergrund). */
@Composable
private fun <T> polled(key: Any?, read: () -> T): T =
    produceState(read(), key) { while (true) { value = read(); delay(1000) } }.value

@Composable
private fun BackLink(onBack: () -> Unit) {
    Text(I18n.s("← Zurück"), color = accent, fontSize = 16.sp, modifier = Modifier.clickable(onClick = onBack).padding(bottom = 16.dp))
}

/** Film: TMDB-Daten und Bewertungen, Abspielen/Fortsetzen, Download, Merkliste. */
@Composable
fun MovieDetailScreen(vm: DesktopViewModel, movie: VodStream, onBack: () -> Unit, onPlay: (Long?) -> Unit) {
    // Metadata is held in a plain state object so it can be handed on to the ratings lookup. Both
    // the metadata and the ratings reset when a different movie is shown.
    val metaState = remember(movie) { mutableStateOf<TmdbMeta.MovieMeta?>(null) }
    var ratings by remember(movie) { mutableStateOf<TmdbMeta.Ratings?>(null) }
    // The callback fills metaState when the lookup answers; the effect restarts for each new
    // movie.
    LaunchedEffect(movie) { vm.fetchTmdb(movie.tmdb) { metaState.value = it } }
    // Ratings are fetched on the IO dispatcher only after metadata has arrived, and again whenever
    // the metadata object changes.
    LaunchedEffect(metaState.value) { if (metaState.value != null) ratings = withContext(Dispatchers.IO) { fetchMovieRatings(metaState) } }
    val meta = metaState.value
    // The resume position is read under "vod:movie:" plus the stream id and re-read every second.
    // read() also runs on each recomposition to supply the initial value.
    val resume = polled(movie) { ResumeStore.position("vod:movie:${movie.streamId}") }
    // The first download entry with this stream id, or null when there is none; its status picks
    // the button label below.
    val download = VodDownloader.items.firstOrNull { it.id == movie.streamId }
    Column(Modifier.fillMaxSize().background(bg).verticalScroll(rememberScrollState()).padding(24.dp)) {
        BackLink(onBack)
        Row {
            // The stream's own poster wins; the metadata poster is used only when it is null.
            AsyncImage(movie.poster() ?: meta?.poster, movie.name, Modifier.width(220.dp).aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(10.dp)).background(card), contentScale = ContentScale.Crop)
            Spacer(Modifier.width(24.dp))
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(movie.name, color = textHi, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                meta?.tagline?.let { Text(it, color = textMid, fontSize = 14.sp) }
                // Null or blank parts are dropped before joining. Runtime 112, genres Drama and
                // Crime and an average of 7.46 give the runtime text, "Drama, Crime" and "★ 7.5",
                // joined by dots.
                meta?.let { m ->
                    Text(listOfNotNull(m.runtime?.let { I18n.sf("{0} Min.", it) }, m.genres.joinToString(", ").ifBlank { null },
                        m.voteAverage?.let { "★ %.1f".format(it) }).joinToString("  ·  "), color = textMid, fontSize = 14.sp)
                }
                // Shown only when the ratings report values; the vote count is appended in
                // brackets only when present.
                ratings?.takeIf { it.hatWerte }?.let { r ->
                    Text(listOfNotNull(r.imdb?.let { "IMDb $it" + (r.imdbStimmen?.let { n -> " ($n)" } ?: "") },
                        r.rottenTomatoes?.let { "Rotten Tomatoes $it" }, r.metacritic?.let { "Metacritic $it" }).joinToString("  ·  "),
                        color = accent, fontSize = 14.sp)
                }
                meta?.overview?.let { Text(it, color = textHi, fontSize = 15.sp, lineHeight = 22.sp) }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // A stored position above zero offers two buttons: resume, which passes that
                    // position, and restart, which passes 0L. Otherwise onPlay gets null, which is
                    // distinct from 0L.
                    if (resume > 0) {
                        Button({ onPlay(resume) }) { Text(I18n.sf("▶ Fortsetzen ({0})", fmt(resume))) }
                        OutlinedButton({ onPlay(0L) }) { Text(I18n.s("Von vorn")) }
                    } else {
                        Button({ onPlay(null) }) { Text(I18n.s("▶ Abspielen")) }
                    }
                    OutlinedButton({
                        // A missing container extension defaults to mp4. Without credentials or a
                        // URL, no download starts.
                        val ext = movie.containerExtension ?: "mp4"
                        vm.creds?.movieUrl(movie.streamId, ext)?.let { VodDownloader.start(movie.streamId, movie.name, it, ext) }
                    }) { Text(when (download?.status) {
                        "complete" -> I18n.s("✓ Heruntergeladen")
                        "running" -> I18n.s("⬇ Lädt…")
                        else -> I18n.s("⬇ Herunterladen")
                    }) }
                    // Toggles by kind "movie" and stream id; the label reads the current mark from
                    // the view model.
                    OutlinedButton({ vm.toggleWatch(WatchItem("movie", movie.streamId, movie.name, movie.poster())) }) {
                        Text(if (vm.isMarked("movie", movie.streamId)) I18n.s("★ Auf der Merkliste") else I18n.s("☆ Merkliste"))
                    }
                }
            }
        }
    }
}

/** Serie: Staffeln mit ihren Folgen, Fortsetzen der zuletzt gesehenen Folge, Merkliste. */
@Composable
fun SeriesDetailScreen(vm: DesktopViewModel, show: SeriesStream, onBack: () -> Unit, onPlayEpisode: (List<SeriesEpisode>, Int, Long?) -> Unit) {
    // The series info resets to null for each new show and is filled by the effect below.
    var info by remember(show) { mutableStateOf<SeriesInfo?>(null) }
    LaunchedEffect(show) { info = vm.fetchSeriesInfo(show.seriesId) }
    // Die Line liefert die Folgen je Staffelnummer; die Namen stehen in "seasons".
    val seasons = remember(info) {
        // Each entry of the episodes map becomes a season. The key is the season number as text,
        // and the name comes from the season whose number has the same text. A non-numeric key
        // gives a null number, and the season order follows the map's order.
        info?.episodes.orEmpty().map { (nr, eps) -> SeriesSeason(nr.toIntOrNull(), info?.seasons?.firstOrNull { it.seasonNumber.toString() == nr }?.name, eps) }
    }
    // Index into seasons, reset to the first season for a new show. When the index is out of
    // range, as with no seasons, getOrNull below yields no episodes.
    var season by remember(show) { mutableStateOf(0) }
    val eps = seasons.getOrNull(season)?.episodes.orEmpty()
    // All episodes across seasons, so resuming hands the player a list that runs on past the end
    // of a season.
    val all = seasons.flatMap { it.episodes.orEmpty() }
    // The last watched episode as an id and a position, kept only when the position is above zero.
    val last = polled(show) { ResumeStore.seriesLast(show.seriesId) }?.takeIf { it.second > 0 }
    // Position of that episode in the flat list, or -1 when it isn't found. With seasons of 10 and
    // 8 episodes, the third episode of season two gives 12.
    val lastIdx = last?.let { l -> all.indexOfFirst { it.id == l.first } } ?: -1
    // Remembered per onPlayEpisode, so each episode item gets the same lambda object; it starts an
    // episode with no resume position.
    val play = remember(onPlayEpisode) { { _: SeriesStream, list: List<SeriesEpisode>, i: Int -> onPlayEpisode(list, i, null) } }
    LazyColumn(Modifier.fillMaxSize().background(bg).padding(24.dp)) {
        // The back link, poster, info line, actions and season tabs form one list item, so they
        // scroll away with the episodes.
        item {
            BackLink(onBack)
            Row {
                AsyncImage(show.cover, show.name, Modifier.width(180.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(10.dp)).background(card),
                    contentScale = ContentScale.Crop)
                Spacer(Modifier.width(24.dp))
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(show.name, color = textHi, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                    // Missing fields drop out of the info line, and the rating gets a star prefix.
                    Text(listOfNotNull(info?.info?.get("genre"), info?.info?.get("releaseDate"), info?.info?.get("rating")?.let { "★ $it" })
                        .joinToString("  ·  "), color = textMid, fontSize = 14.sp)
                    (info?.info?.get("plot") as? String)?.let { Text(it, color = textHi, fontSize = 15.sp, lineHeight = 22.sp) }
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The resume button needs both a found episode and a kept position; its
                        // label falls back to the episode number when the title is missing.
                        if (lastIdx >= 0 && last != null) {
                            Button({ onPlayEpisode(all, lastIdx, last.second) }) {
                                Text(I18n.sf("▶ Fortsetzen: {0} ({1})", all[lastIdx].title ?: I18n.sf("Episode {0}", all[lastIdx].episodeNum), fmt(last.second)))
                            }
                        }
                        OutlinedButton({ vm.toggleWatch(WatchItem("series", show.seriesId, show.name, show.cover)) }) {
                            Text(if (vm.isMarked("series", show.seriesId)) I18n.s("★ Auf der Merkliste") else I18n.s("☆ Merkliste"))
                        }
                    }
                }
            }
            Row(Modifier.padding(vertical = 12.dp)) {
                seasons.forEachIndexed { i, s ->
                    TextButton({ season = i }) {
                        // Each tab shows the season's name or a numbered fallback; the selected
                        // tab is bold in the accent colour.
                        Text(s.name ?: I18n.sf("Staffel {0}", s.seasonNumber), color = if (i == season) accent else textMid,
                            fontWeight = if (i == season) FontWeight.Bold else FontWeight.Normal)
                    }
                }
            }
        }
        // Only the selected season's episodes become list items, one per index.
        items(eps.size, contentType = SeriesItemsContentTypeAt(SeriesItemsDefaultContentType, eps)) { i ->
            SeriesEpisodeItem(eps, seasons, vm, show, play)(this, i)
        }
    }
}

/** Eine Folge: Nummer, Titel, Dauer, gesehen-Haken und Fortschritt aus [ResumeStore]. */
@Composable
fun EpisodeRow(vm: DesktopViewModel, show: SeriesStream, episode: SeriesEpisode, onClick: () -> Unit) {
    // The position for this episode is polled every second under "series:" plus the episode id.
    val pos = polled(episode.id) { ResumeStore.position("series:${episode.id}") }
    // Duration in milliseconds from duration_secs, or 0 when that field is absent or not a number.
    val durMs = ((episode.info?.get("duration_secs") as? Number)?.toLong() ?: 0L) * 1000
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Uses the episode image when present, otherwise the series cover.
            AsyncImage(episode.info?.get("movie_image") as? String ?: show.cover, episode.title, Modifier.size(96.dp, 54.dp)
                .clip(RoundedCornerShape(6.dp)).background(card), contentScale = ContentScale.Crop)
            // A null episode number leaves this column empty.
            Text("${episode.episodeNum ?: ""}", color = accent, fontSize = 15.sp, modifier = Modifier.padding(horizontal = 14.dp))
            Text(episode.title ?: I18n.sf("Episode {0}", episode.episodeNum), color = textHi, fontSize = 15.sp, modifier = Modifier.weight(1f))
            // A tick marks episodes whose id is among the view model's recent ids.
            if (episode.id in vm.recentIds) Text("✓", color = accent, modifier = Modifier.padding(horizontal = 8.dp))
            (episode.info?.get("duration") as? String)?.let { Text(it, color = textMid, fontSize = 12.sp) }
        }
        // The bar appears only when both the position and the duration are positive, which also
        // avoids dividing by zero. A position of 1,350,000 with duration_secs 2700 gives durMs
        // 2,700,000 and a half-full bar. Positions past the end are capped at a full bar.
        if (pos > 0 && durMs > 0) {
            LinearProgressIndicator(progress = { (pos.toFloat() / durMs).coerceIn(0f, 1f) },
                Modifier.fillMaxWidth().padding(top = 6.dp).height(3.dp), color = accent)
        }
    }
}
