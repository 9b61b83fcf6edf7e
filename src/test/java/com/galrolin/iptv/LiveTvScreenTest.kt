/*
 * Drives LiveTvScreen through Compose UI tests with a real DesktopViewModel and a fixed Ready
 * state. It has four groups and four channels: one each in groups 1 and 3, two in group 2, and
 * none in Musik. Play clicks are recorded by channel name, and multi-view clicks are counted, so
 * tests assert on these and on the stored prefs. Preferences are wiped before each test. Nodes are
 * found by the screen's German labels, so a label change there has to be made here too.
 */
package com.galrolin.iptv

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import java.util.prefs.Preferences
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The Live-TV screen as App shows it: a real view model, a Ready state of two or four groups. */
@OptIn(ExperimentalTestApi::class)
class LiveTvScreenTest {
    private val cats = listOf(Category("1", "Nachrichten"), Category("2", "Sport"), Category("3", "Kinder"), Category("4", "Musik"))
    private val chans = listOf(
        chan(1, "Tagesblick", "1"), chan(2, "Ballkanal", "2"), chan(3, "Torjäger", "2"), chan(4, "Kika", "3"))
    private val played = mutableListOf<String>()
    private var multi = 0

    /**
     * Stream ids are "s" plus the number, and the numbers also set the default order.
     */
    private fun chan(n: Int, name: String, cat: String) = LiveStream(n, name, "live", "s$n", null, null, null, cat)

    @BeforeEach fun reset() {
        Preferences.userRoot().node("com/galrolin/iptv").removeNode(); Preferences.userRoot().flush()
    }

    private fun ComposeUiTest.screen(vm: DesktopViewModel = DesktopViewModel()) = setContent {
        LiveTvScreen(vm, AppState.Ready(cats, chans), { played += it.name }, onMultiView = { multi++ })
    }

    /**
     * Checks for matching semantics nodes without asserting, so a test can check absence as well
     * as presence.
     */
    private fun ComposeUiTest.shown(name: String) = onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty()
    /**
     * A long press opens the item's context menu.
     */
    private fun ComposeUiTest.longPress(text: String) = onNodeWithText(text).performTouchInput { longClick() }

    @Test fun groupFilterShowsOnlyItsChannelsAndClickPlays() = runComposeUiTest {
        screen()
        onNodeWithText("Sport").performClick()
        // Only Ballkanal and Torjäger belong to group 2.
        assertEquals(listOf(false, true, true, false), chans.map { shown(it.name) })
        onNodeWithText("Alle Kanäle").performClick()
        assertTrue(shown("Tagesblick") && shown("Kika"))
        onNodeWithText("Ballkanal").performClick()
        assertEquals(listOf("Ballkanal"), played)
    }

    @Test fun starredChannelAppearsUnderFavourites() = runComposeUiTest {
        screen()
        onAllNodesWithText("☆")[2].performClick()            // Torjäger, third by number
        // The favourites row label carries the count, which is 1 after one star.
        onNodeWithText("Favoriten (1)").performClick()
        assertEquals(listOf(false, false, true, false), chans.map { shown(it.name) })
        assertEquals(setOf("s3"), FavoritesStore.favorites())
    }

    @Test fun hiddenGroupLeavesTheColumnAndComesBack() = runComposeUiTest {
        screen()
        longPress("Sport")
        onNodeWithText("Ausblenden").performClick()
        assertTrue(!shown("Sport"))
        // The row's text carries the number of hidden groups, and clicking it unhides all of them.
        onNodeWithText("⚙ 1 ausgeblendet — alle einblenden").performClick()
        onNodeWithText("Sport").assertIsDisplayed()
    }

    @Test fun markedGroupsHideUnhideAndMoveAsBlock() = runComposeUiTest {
        screen()
        onNodeWithText("🎯 Gruppen markieren").performClick()      // opens with the first group marked
        // Nachrichten starts marked, so clicking it unmarks it and leaves Sport and Kinder as the
        // block. The final order shows Nachrichten did not move with them.
        inMenu("Nachrichten"); inMenu("Sport"); inMenu("Kinder")
        onNodeWithText("▲ Nach oben").performClick()
        onNodeWithText("Ausblenden").performClick()
        onNodeWithText("Schließen").performClick()
        assertTrue(!shown("Sport") && !shown("Kinder"))
        onNodeWithText("⚙ Gruppen sortieren / ausblenden").performClick()
        // Hidden groups are listed in the menu with the "(ausgeblendet)" suffix, and marking them
        // lets Einblenden bring them back.
        inMenu("Nachrichten"); inMenu("Sport  (ausgeblendet)"); inMenu("Kinder  (ausgeblendet)")
        onNodeWithText("Einblenden").performClick()
        onNodeWithText("Schließen").performClick()
        // Sorted y positions mean the column shows Sport, Kinder, Nachrichten, Musik from top to
        // bottom. The block moved above Nachrichten and kept that place through hiding and
        // unhiding.
        val y = listOf("Sport", "Kinder", "Nachrichten", "Musik").map { onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }
        assertEquals(y.sorted(), y)
    }

    // The group menu's row, drawn after the column behind it.
    private fun ComposeUiTest.inMenu(text: String) = onAllNodesWithText(text).onLast().performClick()

    @Test fun hiddenChannelLeavesTheListAndComesBack() = runComposeUiTest {
        screen()
        longPress("Ballkanal")
        onNodeWithText("Kanal ausblenden").performClick()
        assertTrue(!shown("Ballkanal"))
        onNodeWithText("⚙ 1 Kanäle ausgeblendet — alle einblenden").performClick()
        onNodeWithText("Ballkanal").assertIsDisplayed()
    }

    @Test fun channelMenuMovesAndSorts() = runComposeUiTest {
        screen()
        longPress("Kika")
        onNodeWithText("▲ Nach oben").performClick()
        // Nach oben moves Kika one step, above Torjäger. The number order s1 s2 s3 s4 becomes s1
        // s2 s4 s3 in the stored prefs.
        assertEquals(listOf("s1", "s2", "s4", "s3"), ChannelPrefs.apply(chans).map { it.streamId })
        longPress("Kika")
        // The name sort mode reorders the list on screen alphabetically.
        onNodeWithText("○ Name").performClick()
        val y = listOf("Ballkanal", "Kika", "Tagesblick", "Torjäger").map { onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }
        assertEquals(y.sorted(), y)
    }

    @Test fun lockedChannelAsksPinAndRefusesAWrongOne() = runComposeUiTest {
        // The PIN is set before the screen opens, so the lock option can use it.
        ParentalControl.setPin("4711")
        screen()
        longPress("Kika")
        onNodeWithText("🔒 Sperren (PIN)").performClick()
        // With the channel locked, a click asks for the PIN instead of playing.
        onNodeWithText("Kika").performClick()
        onNodeWithText("PIN").performTextInput("1234")
        onNodeWithText("OK").performClick()
        // A wrong PIN shows the error and plays nothing.
        onNodeWithText("Falsche PIN").assertIsDisplayed()
        assertTrue(played.isEmpty())
        // The field is cleared first, because text input adds to what is already there.
        onNodeWithText("PIN").performTextClearance()
        onNodeWithText("PIN").performTextInput("4711")
        onNodeWithText("OK").performClick()
        assertEquals(listOf("Kika"), played)
    }

    @Test fun rowShowsShortEpgAndButtonsOpenGuideAndMultiView() = runComposeUiTest {
        val vm = DesktopViewModel()
        // Fills the short-EPG cache for s1 directly, so the row shows start time and title without
        // any network call.
        vm.epgCache["s1"] = listOf(EpgEntry("Mittagsmagazin", "12:00", "13:00"))
        screen(vm)
        onNodeWithText("12:00  Mittagsmagazin", substring = true).assertIsDisplayed()
        onNodeWithText("▦ Multi-View").performClick()
        assertEquals(1, multi)
        onNodeWithText("📅 Programm").performClick()
        // With no XMLTV data loaded, the guide shows its empty message.
        onNodeWithText("Kein Programm geladen.").assertIsDisplayed()
        // Once xmltvReady is set, a channel click must still play.
        vm.xmltvReady.value = true
        onNodeWithText("Kika").performClick()
        assertEquals(listOf("Kika"), played)
    }
}
