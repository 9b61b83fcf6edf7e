/*
 * Starts either the desktop IPTV window or, when the --recording-daemon flag is given, a
 * windowless loop that runs the recording scheduler. In window mode it calls I18n.laden,
 * Erinnerungen.start and VodDownloader.load before composing a 1280x800 window whose handle is
 * given to FullscreenController. The rest of the code is thin get/set wrappers over Compose
 * MutableState holders, plus the unlock flow. That flow marks the state busy, runs
 * DesktopViewModel.unlock in a coroutine, then clears busy and flags an error only when unlock
 * returns false.
 */
package com.galrolin.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
    // The flag is checked before any other setup, so daemon mode never loads translations, starts
    // reminders, loads the downloader or opens a window.
    if ("--recording-daemon" in args) {
        runRecordingDaemon()
        return
    }
    I18n.laden()
    Erinnerungen.start()
    VodDownloader.load()
    application {
        // remember runs the README copy once per application composition, not on every
        // recomposition.
        remember { extractReadme() }
        // The alwaysOnTop value is read from AppSettings when the window is composed; closing the
        // window ends the whole application.
        Window(onCloseRequest = ::exitApplication, rememberWindowState(width = 1280.dp, height = 800.dp), icon = loadWindowIcon(), alwaysOnTop = AppSettings.alwaysOnTop()) {
            // The window is handed over only on first composition of this content.
            remember { FullscreenController.window = window }
            App()
        }
    }
}

/** Aufnahme-Daemon ohne Fenster: prüft alle 10 s die Timer wie die App, bis der Prozess endet. */
fun runRecordingDaemon() {
    DaemonLog.log("daemon", "Aufnahme-Daemon gestartet (Version ${BuildInfo.VERSION})")
    val scheduler = RecordingScheduler()
    runBlocking {
        while (true) {
            // A failing tick is logged and swallowed, so one exception never ends the loop; the
            // next tick still runs.
            runCatching { scheduler.tick() }.onFailure { DaemonLog.log("daemon", "Tick fehlgeschlagen: ${it.message}") }
            // The delay starts after the tick returns, so ticks are about 10 s plus the tick's own
            // run time apart.
            delay(10_000)
        }
    }
}

// Copies the bundled README into ~/.galrolin-iptv once; failures are ignored.
private fun extractReadme() {
    runCatching {
        val home = File(System.getProperty("user.home"), ".galrolin-iptv")
        val target = File(home, "README.md")
        // runCatching is inline, so this return leaves extractReadme itself; an existing README is
        // never overwritten.
        if (target.exists()) return
        val bytes = Thread.currentThread().contextClassLoader
            .getResourceAsStream("README.md")?.readBytes() ?: return
        home.mkdirs()
        target.writeBytes(bytes)
    }
}

// Loads the bundled window icon, or null if it is missing or unreadable.
private fun loadWindowIcon(): Painter? = runCatching {
    val bytes = Thread.currentThread().contextClassLoader
        .getResourceAsStream("icon.png")?.readBytes() ?: return null
    // ImageIO.read returns null for data it cannot decode; thrown errors are turned into null by
    // getOrNull.
    val bmp = ImageIO.read(ByteArrayInputStream(bytes)) ?: return null
    BitmapPainter(bmp.toComposeImageBitmap())
}.getOrNull()

/**
 * Each wrapper below only reads or writes the given holder's value; writing triggers recomposition
 * of readers.
 */
private fun getAppTab(tabState: MutableState<Tab>): Tab = tabState.value

private fun setAppTab(tabState: MutableState<Tab>, tab: Tab) { tabState.value = tab }

private fun getLiveChannel(channelState: MutableState<LiveStream?>): LiveStream? = channelState.value

private fun setLiveChannel(
    channelState: MutableState<LiveStream?>,
    stream: LiveStream?
) { channelState.value = stream }

private fun getMultiView(multiViewState: MutableState<Boolean>): Boolean = multiViewState.value

private fun setMultiView(multiViewState: MutableState<Boolean>, value: Boolean) {
    multiViewState.value = value
}

private fun getVodPlaying(playingState: MutableState<VodPlaying?>): VodPlaying? = playingState.value

private fun setVodPlaying(
    playingState: MutableState<VodPlaying?>,
    playing: VodPlaying?
) { playingState.value = playing }

private fun getShowSeries(seriesState: MutableState<SeriesStream?>): SeriesStream? = seriesState.value

private fun setShowSeries(
    seriesState: MutableState<SeriesStream?>,
    show: SeriesStream?
) { seriesState.value = show }

private fun getSelectedMovie(movieState: MutableState<VodStream?>): VodStream? = movieState.value

private fun setSelectedMovie(
    movieState: MutableState<VodStream?>,
    movie: VodStream?
) { movieState.value = movie }

private fun getPairingBusy(busyState: MutableState<Boolean>): Boolean = busyState.value

private fun setPairingBusy(busyState: MutableState<Boolean>, value: Boolean) {
    busyState.value = value
}

private fun getPairingMessage(messageState: MutableState<String>): String = messageState.value

private fun setPairingMessage(messageState: MutableState<String>, value: String) {
    messageState.value = value
}

private fun getCopied(copiedState: MutableState<String?>): String? = copiedState.value

private fun setCopied(copiedState: MutableState<String?>, value: String?) {
    copiedState.value = value
}

private fun getUnlockPassword(pwState: MutableState<String>): String = pwState.value

private fun setUnlockPassword(pwState: MutableState<String>, value: String) { pwState.value = value }

private fun getUnlockBusy(busyState: MutableState<Boolean>): Boolean = busyState.value

private fun setUnlockBusy(busyState: MutableState<Boolean>, value: Boolean) {
    busyState.value = value
}

private fun getUnlockError(errorState: MutableState<Boolean>): Boolean = errorState.value

private fun setUnlockError(errorState: MutableState<Boolean>, value: Boolean) {
    errorState.value = value
}

private suspend fun unlockAttempt(
    vm: DesktopViewModel,
    pwState: MutableState<String>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<Boolean>
) {
    // The password is read when the coroutine runs, not when the button was clicked.
    val ok = vm.unlock(getUnlockPassword(pwState))
    // Busy is cleared for both outcomes; the error flag is set only on a false result.
    setUnlockBusy(busyState, false)
    if (!ok) setUnlockError(errorState, true)
}

private fun onPasswordChange(
    pwState: MutableState<String>,
    errorState: MutableState<Boolean>,
    value: String
) {
    setUnlockPassword(pwState, value)
    // Any edit hides the previous failure, so the error shows only until the user types again.
    setUnlockError(errorState, false)
}

private fun onUnlockClick(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<Boolean>,
    vm: DesktopViewModel,
    pwState: MutableState<String>
) {
    // Busy is set and the error cleared before launching, so the UI shows the attempt at once,
    // before unlock returns.
    setUnlockBusy(busyState, true)
    setUnlockError(errorState, false)
    scope.launch {
        unlockAttempt(vm, pwState, busyState, errorState)
    }
}
