/*
 * Tests ResumeStore and CategoryPrefs directly on a preferences node that each test empties first.
 */
package com.galrolin.iptv

import java.util.prefs.Preferences
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The rules the VOD jobs rest on: resume positions, the series' last episode, group order. */
class VodRulesTest {
    @BeforeEach
    fun reset() = Preferences.userRoot().node("com/galrolin/iptv").removeNode()

    @Test
    fun resumePositionIsKeptUntilNearTheEnd() {
        // A position at 30 % watched is kept, while at 95 % it resets to 0.
        ResumeStore.save("vod:movie:1", 30_000, 100_000)
        assertEquals(30_000, ResumeStore.position("vod:movie:1"))
        ResumeStore.save("vod:movie:1", 95_000, 100_000)
        assertEquals(0, ResumeStore.position("vod:movie:1"))
    }

    @Test
    fun seriesLastKeepsEpisodeAndPositionUntilNearTheEnd() {
        // At 5 % the episode and position are kept, while at 99 % the entry is gone.
        ResumeStore.saveSeriesLast("9", "e2", 5_000, 100_000)
        assertEquals("e2" to 5_000L, ResumeStore.seriesLast("9"))
        ResumeStore.saveSeriesLast("9", "e2", 99_000, 100_000)
        assertNull(ResumeStore.seriesLast("9"))
    }

    @Test
    fun groupOrderFollowsMovesHidesAndAppendsNewGroups() {
        val cats = listOf(Category("a", "A"), Category("b", "B"), Category("c", "C"))
        // Moving c up gives a, c, b, and moving block a, c with false then gives b, a, c. Hiding a
        // leaves b, c, and the unknown group d goes to the end. The series key keeps its own
        // order, and unhiding keeps the moved order.
        CategoryPrefs.move("movies", "c", cats, -1)
        CategoryPrefs.moveBlock("movies", listOf("a", "c"), CategoryPrefs.applyTo("movies", cats), false)
        CategoryPrefs.hide("movies", "a")
        assertEquals(listOf("b", "c", "d"), CategoryPrefs.applyTo("movies", cats + Category("d", "D")).map { it.id })
        assertEquals(listOf("a", "b", "c"), CategoryPrefs.applyTo("series", cats).map { it.id })
        CategoryPrefs.unhideAll("movies")
        assertEquals(listOf("b", "a", "c"), CategoryPrefs.applyTo("movies", cats).map { it.id })
    }
}
