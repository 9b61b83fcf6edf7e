/*
 * Checks the settings screen against the stores it writes: preferences, the parental PIN, daemon
 * autostart, language, profiles with their own favourites and line, panel status, support messages
 * and the pairing QR code. Each test starts with the preferences node and config.json removed and
 * German as the language, so the German labels below match.
 */
package com.galrolin.iptv

import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import java.util.prefs.Preferences
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class SettingsTest {
    @BeforeEach fun clean() {
        Preferences.userRoot().node("com/galrolin/iptv").apply { removeNode(); flush() }
        File(System.getProperty("user.home"), ".galrolin-iptv/config.json").delete()
        I18n.setze(I18n.alle.first { it.code == "de" })
    }

    @Test fun `each setting is stored where the program reads it and takes effect`() = runComposeUiTest {
        setContent { SettingsScreen(DesktopViewModel()) }
        onNodeWithText("mpv").performClick()
        onNodeWithText("Hardware").performClick()
        onNodeWithText("+").performClick()
        // The switches in order: mpv hardware decoding, timeshift, daemon autostart, always on top.
        for (i in 0..3) onAllNodes(isToggleable())[i].performClick()
        onNode(hasSetTextAction() and hasText("Timeshift-Ordner")).performTextReplacement("/tmp/ts")
        onNode(hasSetTextAction() and hasText("Aufnahme-Ordner")).performTextReplacement("/tmp/rec")
        onNode(hasSetTextAction() and hasText("PIN")).performTextInput("1234")
        onNodeWithText("PIN setzen").performClick()
        // The language buttons lie below the visible area, so the row is scrolled into view first.
        onNodeWithText("English").performScrollTo().performClick()
        // One click on + makes the cache 4 s. Choosing English switches the language, and the tab
        // labels checked below follow it at once.
        assertEquals(listOf("mpv", false, listOf("--avcodec-hw=any"), 4, true, "/tmp/ts", "/tmp/rec", true, true, "en"),
            listOf(AppSettings.engine(), AppSettings.mpvHwDecoding(), AppSettings.hwDecodingArgs(), AppSettings.cacheSeconds(),
                AppSettings.timeshiftEnabled(), AppSettings.timeshiftDir(), AppSettings.recordingsDir(),
                AppSettings.daemonAutostartEnabled(), AppSettings.alwaysOnTop(), AppSettings.language()))
        assertTrue(DaemonAutostart.isInstalled())
        assertTrue(ParentalControl.isEnabled)
        assertEquals(listOf("Live TV", "Movies", "Settings"), listOf(Tab.LIVE.label, Tab.MOVIES.label, Tab.SETTINGS.label))
    }

    @Test fun `a profile switch brings that profile's favourites and line`() = runComposeUiTest {
        CredStore.saveProviders(listOf(CredStore.Creds("http://127.0.0.1:9", "a", "p", "Line A"), CredStore.Creds("http://127.0.0.1:9", "b", "p", "Line B")))
        // The session comes up on Line A, the first saved line. Favourite 101 is set while no
        // profile is active.
        val vm = DesktopViewModel().apply { restoreSession(); toggleFavorite("101") }
        setContent { SettingsScreen(vm) }
        onNode(hasSetTextAction() and hasText("Neues Profil")).performTextInput("Kinder")
        onNodeWithText("Anlegen").performClick()
        onNodeWithText("Alle Lines").performClick()
        onNodeWithText("Line B").performClick()
        // After these steps, Kinder has no favourites and uses Line B. Switching back brings 101
        // and Line A again, so each profile keeps its own.
        onNodeWithText("○ Kinder").performClick()
        assertEquals(emptySet<String>() to "Line B", vm.favorites to vm.activeLineLabel)
        onNodeWithText("○ Ohne Profil").performClick()
        assertEquals(setOf("101") to "Line A", vm.favorites to vm.activeLineLabel)
    }

    @Test fun `the panel status shows this player and a support message reaches the panel`() = runComposeUiTest {
        // Pairs this player on the portal stub so that the panel knows it.
        storeOnPortal(listOf(ensureStubs()))
        val id = CredStore.playerId()
        setContent { SettingsScreen(DesktopViewModel()) }
        onNodeWithText("Player-ID: $id").assertExists()
        // The panel status arrives asynchronously, so the test waits for it.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Player ist im Panel aktiv.")).fetchSemanticsNodes().isNotEmpty() }
        // The nanoTime suffix keeps this message apart from ones that earlier runs logged to
        // support.log.
        val msg = "Bild bleibt schwarz ${System.nanoTime()}"
        onNode(hasSetTextAction() and hasText("Nachricht an den Support")).performTextInput(msg)
        onNodeWithText("Senden").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Nachricht gesendet.")).fetchSemanticsNodes().isNotEmpty() }
        // The support stub logs the player id and app version, then the message on the next line,
        // indented by two spaces.
        assertTrue(File(System.getProperty("stubs.dir"), "support.log").readText().contains("mac=$id  app_version=${BuildInfo.VERSION}\n  $msg"))
    }

    @Test fun `the pairing screen's QR code decodes to the pairing URL`() = runComposeUiTest {
        setContent { PairingScreen(DesktopViewModel()) }
        // Captures the screen to an AWT image and feeds its ARGB pixels to the ZXing QR reader.
        // TRY_HARDER trades speed for accuracy.
        val img = onRoot().captureToImage().toAwtImage()
        val px = img.getRGB(0, 0, img.width, img.height, null, 0, img.width)
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(img.width, img.height, px))),
            mapOf(DecodeHintType.TRY_HARDER to true)).text
        // The decoded text is the pairing address, with the player id and pairing password as
        // query parameters.
        assertEquals("https://portal.example/pair?mac=${CredStore.playerId()}&pw=${CredStore.pairingPw()}", text)
    }

    @Test fun `only the set PIN passes, and none once disabled`() {
        ParentalControl.setPin("2468")
        // setPin enables the control, and only the exact PIN verifies.
        assertTrue(ParentalControl.isEnabled && ParentalControl.verify("2468"))
        assertFalse(ParentalControl.verify("2469"))
        ParentalControl.disable()
        // Once the control is disabled, even the former PIN fails to verify.
        assertFalse(ParentalControl.isEnabled || ParentalControl.verify("2468"))
    }
}
