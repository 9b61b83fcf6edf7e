package com.galrolin.iptv

import java.util.prefs.Preferences
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The rules the Live-TV lists rest on: channel order and sort modes, group block moves, the PIN. */
class LivePrefsTest {
    @BeforeEach fun reset() {
        Preferences.userRoot().node("com/galrolin/iptv").removeNode(); Preferences.userRoot().flush()
    }

    private fun ch(num: Int?, name: String, id: String) = LiveStream(num, name, "live", id, null, null, null, "1")
    private val chans = listOf(ch(3, "zdf", "c"), ch(null, "Arte", "n"), ch(1, "Das Erste", "a"), ch(2, "3sat", "b"))
    private fun ids() = ChannelPrefs.apply(chans).map { it.streamId }

    @Test fun channelOrderBySortModeHiddenLeftOut() {
        assertEquals(listOf("n", "a", "b", "c"), ids())                 // number, none counts as 0
        ChannelPrefs.setSortMode("name")
        assertEquals(listOf("b", "n", "a", "c"), ids())                 // name, case ignored
        ChannelPrefs.hide("a")
        assertEquals(listOf("b", "n", "c"), ids())
        ChannelPrefs.unhideAll()
        assertEquals(4, ids().size)
    }

    @Test fun moveKeepsTheShownOrderAndSwitchesToManual() {
        ChannelPrefs.setSortMode("name")
        ChannelPrefs.move(chans, "c", -1)                               // b n a c → b n c a
        assertEquals("manual", ChannelPrefs.sortMode())
        assertEquals(listOf("b", "n", "c", "a"), ids())
        ChannelPrefs.move(chans, "b", -1)                               // top stays top
        ChannelPrefs.move(chans, "a", 5)                                // clamped at the end
        assertEquals(listOf("b", "n", "c", "a"), ids())
        val more = chans + ch(0, "neu", "x")                            // unsaved ones follow by number
        assertEquals(listOf("b", "n", "c", "a", "x"), ChannelPrefs.apply(more).map { it.streamId })
    }

    private val cats = listOf("1", "2", "3", "4", "5").map { Category(it, "G$it") }
    private fun order() = CategoryPrefs.applyTo("live", cats).map { it.id }

    @Test fun markedBlockMovesOneStepKeepingItsOrder() {
        CategoryPrefs.moveBlock("live", listOf("3", "2"), cats, up = true)
        assertEquals(listOf("2", "3", "1", "4", "5"), order())
        CategoryPrefs.moveBlock("live", listOf("2", "3"), cats, up = true)     // at the top: unchanged
        assertEquals(listOf("2", "3", "1", "4", "5"), order())
        CategoryPrefs.moveBlock("live", listOf("2", "3"), cats, up = false)
        CategoryPrefs.moveBlock("live", listOf("2", "3"), cats, up = false)
        assertEquals(listOf("1", "4", "2", "3", "5"), order())
        CategoryPrefs.moveBlock("live", listOf("5"), cats, up = true)          // one id: a plain move
        assertEquals(listOf("1", "4", "2", "5", "3"), order())
        CategoryPrefs.hideMany("live", listOf("4", "2"))
        assertEquals(listOf("1", "5", "3"), order())
        CategoryPrefs.unhideMany("live", listOf("2"))
        assertEquals(listOf("1", "2", "5", "3"), order())
        CategoryPrefs.unhideAll("live")
        assertEquals(listOf("1", "4", "2", "5", "3"), order())
    }
}
