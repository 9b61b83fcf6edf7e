/*
 * Provides the search tab and the watchlist tab, which share one result row. SearchScreen keeps
 * the typed query in local state. On each recomposition it filters three sources: live channels
 * from the ready app state, and the movie and series lists held by the view model. The three
 * result groups go into one lazy list, each under its own header. WatchlistScreen renders the view
 * model's watch items with the same row and maps a click back to the catalog entry by id. Opening
 * or playing an entry is left to the callbacks the caller passes in.
 */
package com.galrolin.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import kotlinx.coroutines.withContext

/** Suche über Live-Sender, Filme und Serien nach dem Namen. */
@Composable
fun SearchScreen(vm: DesktopViewModel, state: AppState.Ready, onPlayLive: (LiveStream) -> Unit, onOpenMovie: (VodStream) -> Unit, onOpenSeries: (SeriesStream) -> Unit) {
    // The raw text stays in state so the field shows exactly what was typed, spaces included; only
    // the trimmed copy below is used for matching.
    var query by remember { mutableStateOf("") }
    val q = query.trim()
    // A blank or all-space query yields three empty lists, so no header or row appears. Matching
    // is a case-insensitive substring test on the name: "  news " becomes "news" and matches
    // "World NEWS".
    val channels = if (q.isEmpty()) emptyList() else state.channels.filter { it.name.contains(q, true) }
    val movies = if (q.isEmpty()) emptyList() else vm.vodMovies.filter { it.name.contains(q, true) }
    val shows = if (q.isEmpty()) emptyList() else vm.seriesShows.filter { it.name.contains(q, true) }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(I18n.s("Sender, Filme oder Serien suchen")) })
        LazyColumn(Modifier.fillMaxSize()) {
            // Each header is added only when its group has hits, so an empty group leaves no title
            // behind.
            if (channels.isNotEmpty()) header(I18n.s("Live-TV"))
            items(channels) { ch -> SearchResultRow(ch.logoUrl, null, ch.name, ch.categoryName) { onPlayLive(ch) } }
            if (movies.isNotEmpty()) header(I18n.s("Filme"))
            items(movies.size, contentType = SearchScreenItemContentType(SearchScreenNullContentType, movies)) { i ->
                SearchScreenItemContent(movies, onOpenMovie)(this, i)
            }
            if (shows.isNotEmpty()) header(I18n.s("Serien"))
            items(shows) { s -> SearchResultRow(s.cover, null, s.name, s.categoryName.ifBlank { I18n.s("Serie") }) { onOpenSeries(s) } }
        }
    }
}

/**
 * Adds a single list item holding the group title in the accent colour; it is called inside the
 * LazyColumn builder, between the item groups it labels.
 */
private fun LazyListScope.header(title: String) = item {
    Text(title, color = accent, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 14.dp, bottom = 4.dp))
}

/** Ein Treffer: Poster (oder das TMDB-Poster, wenn die Line nur die TMDB-ID gibt), Titel, Unterzeile. */
@Composable
fun SearchResultRow(poster: String?, tmdb: String?, title: String, subtitle: String, onClick: () -> Unit) {
    // Keyed on poster and tmdb, so the lookup restarts when either changes. The given poster is
    // shown at once. A poster URL is fetched on the IO dispatcher only when the poster is null and
    // an id is present. Every call in this file passes null for tmdb, so here the row simply shows
    // the given poster.
    val image by produceState(poster, poster, tmdb) {
        value = poster
        if (poster == null && !tmdb.isNullOrBlank()) value = withContext(Dispatchers.IO) { TmdbMeta.posterUrl(tmdb) }
    }
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // While the image is null or still loading, the card-coloured background fills the fixed
        // 48×72 dp slot.
        AsyncImage(image, title, Modifier.size(48.dp, 72.dp).clip(RoundedCornerShape(6.dp)).background(card), contentScale = ContentScale.Crop)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, color = textHi, fontSize = 15.sp)
            Text(subtitle, color = textMid, fontSize = 12.sp)
        }
    }
}

/** Merkliste: ein Film öffnet seine Seite, eine Serie ihre; einzeln entfernen oder alle. */
@Composable
fun WatchlistScreen(vm: DesktopViewModel, onOpenMovie: (VodStream) -> Unit, onOpenSeries: (SeriesStream) -> Unit) {
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(I18n.s("Merkliste"), color = textHi, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // The clear-all button appears only when there is something to remove.
            if (vm.watchItems.isNotEmpty()) TextButton({ vm.clearWatchlist() }) { Text(I18n.s("Alle entfernen"), color = danger) }
        }
        if (vm.watchItems.isEmpty()) Text(I18n.s("Die Merkliste ist leer."), color = textMid, modifier = Modifier.padding(top = 12.dp))
        LazyColumn(Modifier.fillMaxSize()) {
            items(vm.watchItems) { w ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) {
                        // Any kind other than "movie" is labelled and opened as a series.
                        SearchResultRow(w.poster, null, w.title, if (w.kind == "movie") I18n.s("Film") else I18n.s("Serie")) {
                            // The stored id is looked up in the currently loaded movie or series
                            // list; if no entry matches, the click does nothing.
                            if (w.kind == "movie") vm.vodMovies.firstOrNull { it.streamId == w.id }?.let(onOpenMovie)
                            else vm.seriesShows.firstOrNull { it.seriesId == w.id }?.let(onOpenSeries)
                        }
                    }
                    // Removes by kind and id, the same pair the detail screens use when they
                    // toggle an item.
                    Text("✕", color = textMid, fontSize = 18.sp, modifier = Modifier.clickable { vm.removeWatch(w.kind, w.id) }.padding(12.dp))
                }
            }
        }
    }
}
