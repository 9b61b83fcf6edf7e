/*
 * Draws the movie and series browsing screens, each a 240 dp group column beside an adaptive grid
 * of poster cards. Both read their lists from the view model and start a load the first time they
 * are shown with an empty list. The grid is filtered by the selected group or, with no group
 * selected, by leaving out hidden groups. Group order and hiding come from CategoryPrefs under the
 * scope "movies" or "series". A counter handed to the hidden-groups row and the group menu is a
 * key of the remembered group lists, so any change to it reloads them from the prefs.
 */
package com.galrolin.iptv

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

/** Filme: Gruppenleiste (Scope "movies") und Postergitter; ein Klick öffnet den Film. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MoviesScreen(vm: DesktopViewModel, onOpenSeries: (SeriesStream) -> Unit, onOpenMovie: (VodStream) -> Unit) {
    // Keyed on Unit, so this runs once each time the screen enters composition. The emptiness
    // check means coming back to the tab does not reload a list the view model already holds.
    LaunchedEffect(Unit) { if (vm.vodMovies.isEmpty()) vm.loadVod() }
    // Id of the chosen group. Null is the all-groups view, which shows every movie whose group is
    // not hidden.
    val selectedCat = remember { mutableStateOf<String?>(null) }
    // The group a long press opened the menu for, or null while no menu is open. CategoryGroupMenu
    // reads it together with catMenuMulti.
    val catMenuFor = remember { mutableStateOf<Category?>(null) }
    val catMenuMulti = remember { mutableStateOf(false) }
    // Handed to the hidden-groups row and to the group menu. As a key of the two remembers below,
    // any change to it recomputes shown and hidden from CategoryPrefs.
    val catsVersion = remember { mutableStateOf(0) }
    // Visible groups in their stored order. They are recomputed only when the view model delivers
    // a new category list or catsVersion changes, not on every recomposition.
    val shown = remember(vm.vodCategories, catsVersion.value) { CategoryPrefs.applyTo("movies", vm.vodCategories) }
    val hidden = remember(vm.vodCategories, catsVersion.value) { CategoryPrefs.hiddenIds("movies", vm.vodCategories) }
    // Not remembered, so the filter runs again on each recomposition. Example: with group "7"
    // selected, only movies of category "7" pass, even if "7" is hidden. With nothing selected, a
    // movie in hidden group "3" is dropped and all others pass.
    val movies = vm.vodMovies.filter { selectedCat.value?.let { c -> it.categoryId == c } ?: (it.categoryId !in hidden) }
    Row(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.width(240.dp).fillMaxHeight().background(sidebar)) {
            item { AllCategoryItem(selectedCat) }
            item { GroupSortItem(shown, catMenuMulti, catMenuFor) }
            // Rows are keyed by group id, so they keep their identity when the order changes. The
            // click handlers are remembered per group, so a recomposition does not build new
            // lambdas for each row.
            items(shown.size, CategoryItemKeyAt({ it.id }, shown), CategoryContentTypeAt(CategoryNoContentType, shown)) { i ->
                val cat = shown[i]
                // The selected group is drawn bold in the accent colour.
                val sel = selectedCat.value == cat.id
                Text(cat.name, Modifier.fillMaxWidth().combinedClickable(
                        onLongClick = remember(cat) { OpenSingleCategoryMenu(cat, catMenuMulti, catMenuFor) },
                        onClick = remember(cat) { SelectCategoryAction(cat, selectedCat) }).padding(16.dp, 8.dp),
                    color = if (sel) accent else textMid, fontSize = 14.sp, fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal)
            }
            // The row that counts hidden groups appears only when at least one group is hidden. It
            // gets catsVersion so that unhiding refreshes the lists above.
            if (hidden.isNotEmpty()) item { HiddenCategoriesItem(hidden.size, catsVersion) }
        }
        val error = vm.vodError
        // The spinner shows only while a load runs with no movies yet, so a reload over an
        // existing list keeps the grid. Otherwise an error replaces the grid, and its button calls
        // loadVod again.
        when {
            vm.vodLoading && vm.vodMovies.isEmpty() -> CenteredBox { CircularProgressIndicator(color = accent) }
            error != null -> CenteredBox {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(error, color = danger)
                    Button({ vm.loadVod() }) { Text(I18n.s("Erneut versuchen")) }
                }
            }
            else -> LazyVerticalGrid(GridCells.Adaptive(150.dp), Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp)) {
                // The open action is remembered per movie, so each card keeps one click handler
                // across recompositions.
                items(movies) { m -> PosterCard(m.poster(), m.name, remember(m) { OpenMovieAction(onOpenMovie, m) }) }
            }
        }
    }
    // One menu serves both the single-group long press and the marking of several groups, working
    // on the "movies" scope. It gets catsVersion so its changes can refresh shown and hidden.
    CategoryGroupMenu("movies", vm.vodCategories, shown, catMenuFor, catMenuMulti, catsVersion)
}

/** Serien: Gruppenleiste (Scope "series") und Covergitter; ein Klick öffnet die Serie. */
@Composable
fun SeriesScreen(vm: DesktopViewModel, onOpenSeries: (SeriesStream) -> Unit) {
    // Same once-per-entry load as the movie screen, keyed on seriesShows being empty.
    LaunchedEffect(Unit) { if (vm.seriesShows.isEmpty()) vm.loadSeries() }
    val selectedCat = remember { mutableStateOf<String?>(null) }
    val catMenuFor = remember { mutableStateOf<Category?>(null) }
    val catMenuMulti = remember { mutableStateOf(false) }
    val catsVersion = remember { mutableStateOf(0) }
    val shown = remember(vm.seriesCategories, catsVersion.value) { CategoryPrefs.applyTo("series", vm.seriesCategories) }
    val hidden = remember(vm.seriesCategories, catsVersion.value) { CategoryPrefs.hiddenIds("series", vm.seriesCategories) }
    // Same rule as the movie filter: a selected group shows only its own shows, otherwise shows in
    // hidden groups are left out.
    val shows = vm.seriesShows.filter { selectedCat.value?.let { c -> it.categoryId == c } ?: (it.categoryId !in hidden) }
    Row(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.width(240.dp).fillMaxHeight().background(sidebar)) {
            item { AllSeriesItem(selectedCat)(this) }
            item { CategorySortItem(shown, catMenuMulti, catMenuFor)(this) }
            // These rows get no key, so the lazy column tracks them by position.
            items(shown.size, contentType = SeriesItemsContentTypeAt(SeriesItemsDefaultContentType, shown)) { i ->
                SeriesCategoryItem(shown, selectedCat, catMenuMulti, catMenuFor)(this, i, currentComposer, 0)
            }
            if (hidden.isNotEmpty()) {
                // The row is built once outside the item lambda and only invoked inside it.
                val hiddenItem = HiddenCategoriesItem(hidden.size, catsVersion)
                item { hiddenItem(this) }
            }
        }
        LazyVerticalGrid(GridCells.Adaptive(150.dp), Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp)) {
            // This grid also has no item key, so cards are tracked by index within the filtered
            // list.
            items(shows.size, contentType = SeriesGridContentTypeAt(SeriesGridItemsDefaultContentType, shows)) { i ->
                val s = shows[i]
                // The open action is remembered per show, so a recomposition keeps the same
                // handler for each card.
                PosterCard(s.cover, s.name, remember(s) { SeriesOpen(onOpenSeries, s) })
            }
        }
    }
    // Same group menu as the movie screen, here working on the "series" scope and the view model's
    // series groups.
    CategoryGroupMenu("series", vm.seriesCategories, shown, catMenuFor, catMenuMulti, catsVersion)
}

/** Poster oder Cover mit Titel darunter. */
@Composable
private fun PosterCard(image: String?, title: String, onClick: () -> Unit) {
    // The whole column is the click target, so clicking the title opens the item just as clicking
    // the image does.
    Column(Modifier.clickable(onClick = onClick).padding(6.dp)) {
        // The 2:3 box keeps its size before the image arrives, and the card colour shows while
        // there is none. Crop fills the box and cuts off what overflows.
        AsyncImage(image, title, Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(8.dp)).background(card),
            contentScale = ContentScale.Crop)
        // Long titles are cut off after two lines.
        Text(title, color = textHi, fontSize = 13.sp, maxLines = 2, modifier = Modifier.padding(top = 4.dp))
    }
}
