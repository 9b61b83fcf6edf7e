/*
 * Checks that demo mode reaches a Ready state, and that favourites and the watchlist are stored
 * separately per profile. The profile test first removes the app's whole preferences node, so
 * earlier runs leave nothing behind.
 */
package com.galrolin.iptv

import java.util.prefs.Preferences
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AppStartTest {
    @Test
    fun demoModeReachesReadyWithTheDemoChannels() {
        val vm = DesktopViewModel()
        vm.startDemoMode()
        // The cast fails the test unless the state is already Ready when startDemoMode returns.
        val s = vm.state as AppState.Ready
        assertEquals(listOf(DemoChannels.CATEGORY_ID), s.categories.map { it.id })
        assertEquals(10, s.channels.size)
        // Every demo channel must yield a stream URL, and all of them must use https.
        assertTrue(s.channels.all { vm.streamUrlFor(it)!!.startsWith("https://") })
    }

    @Test
    fun profilesKeepFavouritesAndWatchlistsApart() {
        Preferences.userRoot().node("com/galrolin/iptv").removeNode()
        val a = ProfileStore.create("Anna", 0xFFFFC94D)
        val b = ProfileStore.create("Ben", 0xFF8FA3C8)
        ProfileStore.setActive(a.id)
        FavoritesStore.toggle("101")
        WatchlistStore.toggle(WatchItem("movie", "201", "Film", null))
        // After the switch, the second profile must start with an empty favourites set and an
        // empty watchlist.
        ProfileStore.setActive(b.id)
        assertEquals(emptySet<String>(), FavoritesStore.favorites())
        assertEquals(emptyList<WatchItem>(), WatchlistStore.items())
        FavoritesStore.toggle("102")
        // Switching back shows that the second profile's toggle did not touch the first one's
        // data.
        ProfileStore.setActive(a.id)
        assertEquals(setOf("101"), FavoritesStore.favorites())
        assertEquals(listOf("201"), WatchlistStore.items().map { it.id })
        ProfileStore.delete(a.id)
        assertEquals(listOf(b.id), ProfileStore.list().map { it.id })
        // Deleting the active profile leaves no profile active rather than switching to the one
        // that is left.
        assertEquals(null, ProfileStore.activeId())
    }
}
