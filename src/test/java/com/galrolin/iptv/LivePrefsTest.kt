/*
 * Checks ChannelPrefs and CategoryPrefs directly, without a screen, on a fresh preferences tree
 * for each test. Channel ids are single letters, so expected orders read as short lists. The ch
 * helper builds a live stream from a number, name, id, group and line index.
 */
package com.galrolin.iptv

import java.util.prefs.Preferences
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The rules the Live-TV lists rest on: channel order and sort modes, group block moves, the PIN. */
class LivePrefsTest {
    @BeforeEach fun reset() {
        // Removes the app's whole node and flushes, so settings from an earlier test or run cannot
        // carry over.
        Preferences.userRoot().node("com/galrolin/iptv").removeNode(); Preferences.userRoot().flush()
    }

    private fun ch(num: Int?, name: String, id: String, cat: String = "1", line: Int = 0) =
        LiveStream(num, name, "live", id, null, null, null, cat).apply { providerIndex = line }
    /**
     * The numbers 3, none, 1, 2 and the mixed-case names make number order and name order differ.
     */
    private val chans = listOf(ch(3, "zdf", "c"), ch(null, "Arte", "n"), ch(1, "Das Erste", "a"), ch(2, "3sat", "b"))
    private fun ids() = ChannelPrefs.apply(chans).map { it.streamId }
    private fun move(id: String, delta: Int) = ChannelPrefs.move(chans, chans.first { it.streamId == id }, delta)

    @Test fun channelOrderBySortModeHiddenLeftOut() {
        // Arte has no number and counts as 0, so it leads, followed by 1, 2 and 3.
        assertEquals(listOf("n", "a", "b", "c"), ids())                 // number, none counts as 0
        ChannelPrefs.setSortMode("name")
        // 3sat sorts before the letter names, and lower-case zdf still sorts after Das Erste.
        assertEquals(listOf("b", "n", "a", "c"), ids())                 // name, case ignored
        ChannelPrefs.hide("a")
        assertEquals(listOf("b", "n", "c"), ids())
        ChannelPrefs.unhideAll()
        assertEquals(4, ids().size)
    }

    @Test fun moveKeepsTheShownOrderAndSwitchesToManual() {
        ChannelPrefs.setSortMode("name")
        move("c", -1)                                                   // b n a c → b n c a
        // A move saves the order as it is shown at that moment and turns the sort mode to manual.
        assertEquals("manual", ChannelPrefs.sortMode())
        assertEquals(listOf("b", "n", "c", "a"), ids())
        move("b", -1)                                                   // top stays top
        move("a", 5)                                                    // clamped at the end
        assertEquals(listOf("b", "n", "c", "a"), ids())
        val more = chans + ch(0, "neu", "x")                            // unsaved ones follow by number
        assertEquals(listOf("b", "n", "c", "a", "x"), ChannelPrefs.apply(more).map { it.streamId })
    }

    @Test fun manualOrderListsSharedIdsOnceAndKeepsOtherGroups() {
        // Two lines carry the same ids 1..4: group "s" holds 1 and 2, group "n" 3 and 4.
        val all = (0..1).flatMap { l -> (1..4).map { ch(it, "K$it", "$it", if (it < 3) "s" else "n", l) } }
        fun shown(list: List<LiveStream>) = ChannelPrefs.apply(list).map { "${it.providerIndex}:${it.streamId}" }
        fun group(cat: String) = all.filter { it.categoryId == cat }
        ChannelPrefs.move(all, all[0], 1)                               // line 1's channel 1 down
        assertEquals(listOf("1:1", "0:1", "0:2", "1:2", "0:3", "1:3", "0:4", "1:4"), shown(all))
        ChannelPrefs.move(group("s"), all[5], -1)                       // order in "s": 1:1 0:1 1:2 0:2
        ChannelPrefs.move(group("n"), all[3], -1)                       // then one in "n"
        // The later move in "n" must leave the order saved for "s" untouched.
        assertEquals(listOf("1:1", "0:1", "1:2", "0:2"), shown(group("s")))
        assertEquals(listOf("0:3", "0:4", "1:3", "1:4"), shown(group("n")))
    }

    /**
     * Five groups with ids "1" to "5", in that order unless prefs say otherwise.
     */
    private val cats = listOf("1", "2", "3", "4", "5").map { Category(it, "G$it") }
    private fun order() = CategoryPrefs.applyTo("live", cats).map { it.id }

    @Test fun markedBlockMovesOneStepKeepingItsOrder() {
        // The ids are given as 3, 2 but move in list order 2, 3, one step up, so 1 drops below
        // them.
        CategoryPrefs.moveBlock("live", listOf("3", "2"), cats, up = true)
        assertEquals(listOf("2", "3", "1", "4", "5"), order())
        CategoryPrefs.moveBlock("live", listOf("2", "3"), cats, up = true)     // at the top: unchanged
        assertEquals(listOf("2", "3", "1", "4", "5"), order())
        // Two steps down: 2 3 1 4 5 becomes 1 2 3 4 5 and then 1 4 2 3 5.
        CategoryPrefs.moveBlock("live", listOf("2", "3"), cats, up = false)
        CategoryPrefs.moveBlock("live", listOf("2", "3"), cats, up = false)
        assertEquals(listOf("1", "4", "2", "3", "5"), order())
        CategoryPrefs.moveBlock("live", listOf("5"), cats, up = true)          // one id: a plain move
        assertEquals(listOf("1", "4", "2", "5", "3"), order())
        // Hidden groups leave the order but keep their place in the stored sequence.
        CategoryPrefs.hideMany("live", listOf("4", "2"))
        assertEquals(listOf("1", "5", "3"), order())
        CategoryPrefs.unhideMany("live", listOf("2"))
        // Unhiding 2 puts it back between 1 and 5, where it stood before hiding.
        assertEquals(listOf("1", "2", "5", "3"), order())
        CategoryPrefs.unhideAll("live")
        // Unhiding all restores the full stored order, with 4 back after 1.
        assertEquals(listOf("1", "4", "2", "5", "3"), order())
    }
}
