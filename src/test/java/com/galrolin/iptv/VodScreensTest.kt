/*
 * Drives the movie, series, search and watchlist screens with a real view model loaded from the
 * provider stub. Each test clears the preferences, saves the stub line and restores the session.
 * It then waits in loaded until channels, movies and series have arrived. Callbacks passed to the
 * screens record what was opened or played.
 */
package com.galrolin.iptv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import java.util.prefs.Preferences
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The VOD screens with a real view model on the provider and panel stubs (line of the first stub user). */
@OptIn(ExperimentalTestApi::class)
class VodScreensTest {
    private lateinit var vm: DesktopViewModel

    @BeforeEach
    fun setUp() {
        Preferences.userRoot().node("com/galrolin/iptv").removeNode()
        Preferences.userRoot().flush()
        CredStore.saveProviders(listOf(ensureStubs()))
        vm = DesktopViewModel().apply { restoreSession() }
    }

    /**
     * Loading runs in the background, so up to 30 s are allowed.
     */
    private fun ComposeUiTest.loaded() =
        waitUntil(timeoutMillis = 30_000) { vm.state is AppState.Ready && vm.vodMovies.isNotEmpty() && vm.seriesShows.isNotEmpty() }

    /**
     * Waits, by substring match, for text that appears only after further loading.
     */
    private fun ComposeUiTest.shows(text: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun movieGroupsFilterHideAndComeBackWithUnhideAll() = runComposeUiTest {
        loaded()
        var opened: VodStream? = null
        setContent { MoviesScreen(vm, {}) { opened = it } }
        // Filtering to Komödie hides Farbbalken, and hiding the Action group by long press also
        // removes Farbbalken from all movies.
        onNodeWithText("Komödie").performClick()
        onNodeWithText("Farbbalken").assertDoesNotExist()
        onNodeWithText("Alle Filme").performClick()
        onNodeWithText("Action").performTouchInput { longClick() }
        onNodeWithText("Ausblenden").performClick()
        onNodeWithText("Action").assertDoesNotExist()
        onNodeWithText("Farbbalken").assertDoesNotExist()
        // Unhiding all brings the group back, and Farbbalken then opens stream 202.
        onNodeWithText("alle einblenden", substring = true).performClick()
        onNodeWithText("Action").assertExists()
        onNodeWithText("Farbbalken").performClick()
        assertEquals("202", opened?.streamId)
    }

    @Test
    fun movieDetailShowsTmdbAndRatingsAndResumesOrRestarts() = runComposeUiTest {
        loaded()
        // A position of 42 s of 150 s is kept, so the detail offers resuming at 0:42, and Von vorn
        // starts at 0.
        ResumeStore.save("vod:movie:201", 42_000, 150_000)
        val starts = mutableListOf<Long?>()
        setContent { MovieDetailScreen(vm, vm.vodMovies.first { it.streamId == "201" }, {}) { starts += it } }
        shows("Ein Techniker entdeckt")
        shows("IMDb 7.5/10")
        onNodeWithText("▶ Fortsetzen (0:42)").performClick()
        onNodeWithText("Von vorn").performClick()
        assertEquals(listOf<Long?>(42_000, 0), starts)
        // The star puts the movie on the watchlist.
        onNodeWithText("☆ Merkliste").performClick()
        assertTrue(vm.isMarked("movie", "201"))
    }

    @Test
    fun seriesOpenSeasonsEpisodesAndContinue() = runComposeUiTest {
        loaded()
        // Sets episode 30112 as last watched at 12 s of 26 s, which the resume button shows as
        // 0:12.
        ResumeStore.saveSeriesLast("301", "30112", 12_000, 26_000)
        // show is Compose state, so picking a series recomposes from the list to its detail
        // screen.
        var show by mutableStateOf<SeriesStream?>(null)
        var played: Triple<Int, Int, Long?>? = null
        setContent {
            show?.let { s -> SeriesDetailScreen(vm, s, {}) { eps, i, pos -> played = Triple(eps.size, i, pos) } }
                ?: SeriesScreen(vm) { show = it }
        }
        onNodeWithText("Dokuserien").performClick()
        onNodeWithText("Tatort Testbild").assertDoesNotExist()
        onNodeWithText("Alle Serien").performClick()
        onNodeWithText("Tatort Testbild").performClick()
        shows("Das Rauschen")
        onNodeWithText("Staffel 2").performClick()
        onNodeWithText("Rückkehr der Balken").performClick()
        // The callback gets the episode list's size, the clicked index and the start position:
        // five episodes, index 3, and no position.
        assertEquals(Triple(5, 3, null), played)
        onNodeWithText("▶ Fortsetzen: Tod im Bildfang (0:12)").performClick()
        // Resuming plays index 1 of the same five episodes from 12 000 ms.
        assertEquals(Triple(5, 1, 12_000L), played)
    }

    @Test
    fun searchFindsChannelMovieAndSeries() = runComposeUiTest {
        loaded()
        val hits = mutableListOf<String>()
        setContent { SearchScreen(vm, vm.state as AppState.Ready, { hits += it.name }, { hits += it.name }, { hits += it.name }) }
        // Lower-case queries find the capitalised names. Each replacement starts a new search, for
        // a channel, then a movie, then a series.
        onNode(hasSetTextAction()).performTextInput("sport eins")
        onNodeWithText("Sport Eins").performClick()
        onNode(hasSetTextAction()).performTextReplacement("farbbalken")
        onNodeWithText("Farbbalken").performClick()
        onNode(hasSetTextAction()).performTextReplacement("tatort")
        onNodeWithText("Tatort Testbild").performClick()
        assertEquals(listOf("Sport Eins", "Farbbalken", "Tatort Testbild"), hits)
    }

    @Test
    fun watchlistOpensRemovesAndClears() = runComposeUiTest {
        loaded()
        val movie = vm.vodMovies.first { it.streamId == "201" }
        val series = vm.seriesShows.first { it.seriesId == "301" }
        vm.toggleWatch(WatchItem("movie", movie.streamId, movie.name, movie.poster()))
        vm.toggleWatch(WatchItem("series", series.seriesId, series.name, series.cover))
        val opened = mutableListOf<Any>()
        setContent { WatchlistScreen(vm, { opened += it }, { opened += it }) }
        onNodeWithText(movie.name).performClick()
        onNodeWithText(series.name).performClick()
        assertEquals(listOf<Any>(movie, series), opened)
        // The first ✕ removes the movie, the first item added.
        onAllNodesWithText("✕")[0].performClick()
        onNodeWithText(movie.name).assertDoesNotExist()
        onNodeWithText("Alle entfernen").performClick()
        onNodeWithText("Die Merkliste ist leer.").assertExists()
        // The clear empties the store as well, not only the screen.
        assertEquals(emptyList<WatchItem>(), WatchlistStore.items())
    }
}
