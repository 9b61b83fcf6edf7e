package com.galrolin.iptv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import java.awt.Canvas
import java.awt.Color
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.event.HierarchyEvent
import java.util.concurrent.atomic.AtomicBoolean
import uk.co.caprica.vlcj.player.base.MarqueePosition

private fun livePlayerBehindSec(behindSec: MutableState<Long>): Long = behindSec.value

private fun setLivePlayerBehindSec(behindSec: MutableState<Long>, l: Long) {
    behindSec.value = l
}

// Without a local timeshift buffer, pausing switches to the provider's archive stream so playback can resume later.
internal fun livePlayerDoTogglePause(
    player: VodPlayerApi,
    timeshift: Boolean,
    ch: LiveStream,
    vm: DesktopViewModel,
    paused: MutableState<Boolean>,
    tsServerActive: MutableState<Boolean>
) {
    if (livePlayerPaused(paused)) {
        setLivePlayerPaused(paused, false); player.resume()
    } else {
        if (timeshift) {
            player.pause(); setLivePlayerPaused(paused, true); player.showOsd("\u23f8 Pause \u2014 \u25c0 \u25b6 spulen", 2000, MarqueePosition.BOTTOM, Color.WHITE)
        } else {
            // The archive stream is only requested once; while it is already playing, pause and
            // resume act on it directly.
            if (ch.hasArchive() && !livePlayerTsServerActive(tsServerActive)) {
                // The start time is the current time in epoch seconds, paired with the channel's
                // archive window in hours.
                val u = vm.timeshiftUrlFor(ch, System.currentTimeMillis()/1000, ch.archiveHours())
                // Switching to the archive stream and pausing it at once means resume continues
                // from the moment of pausing; setting the flag first keeps later pauses on this
                // stream.
                if (u != null) { setLivePlayerTsServerActive(tsServerActive, true); player.stop(); player.play(u, false, false, null, 0L); player.pause(); setLivePlayerPaused(paused, true); player.showOsd("\u23f8 Pause \u2014 zur\u00fcck mit \u25c0", 2000, MarqueePosition.BOTTOM, Color.WHITE) }
                else { player.pause(); setLivePlayerPaused(paused, true) }
            } else { player.pause(); setLivePlayerPaused(paused, true) }
        }
    }
}

/**
 * Outside the archive stream this is a plain relative seek, and the OSD shows the signed step in
 * seconds.
 */
internal fun livePlayerSeekTs(player: VodPlayerApi,tsServerActive: MutableState<Boolean>,behindSec: MutableState<Long>, deltaSec: Long) {
    if (livePlayerTsServerActive(tsServerActive)) {
        // The offset from live never drops below zero. At zero the OSD shows LIVE; otherwise 125
        // seconds behind shows "-02:05".
        setLivePlayerBehindSec(behindSec, (livePlayerBehindSec(behindSec)+deltaSec).coerceAtLeast(0L)); player.seekBy(deltaSec*1000)
        if(livePlayerBehindSec(behindSec)==0L) player.showOsd("\u25cf LIVE", 1800, MarqueePosition.BOTTOM, Color.WHITE)
        else { val m=livePlayerBehindSec(behindSec)/60;val s=livePlayerBehindSec(behindSec)%60; player.showOsd("\u23ea -%02d:%02d".format(m,s), 1800, MarqueePosition.BOTTOM, Color.WHITE) }
    } else { player.seekBy(deltaSec*1000); val sign=if(deltaSec<0)"\u23ea " else "\u23e9 "; player.showOsd("$sign${Math.abs(deltaSec)}s", 1500, MarqueePosition.BOTTOM, Color.WHITE) }
}

private fun DisposableEffectScope.livePlayerLiveTvEffect(liveTvDispatcher: KeyEventDispatcher): DisposableEffectResult {
    // The dispatcher sees key events for the whole application, so it is removed when the effect
    // is disposed.
    val dm = KeyboardFocusManager.getCurrentKeyboardFocusManager(); dm.addKeyEventDispatcher(liveTvDispatcher)
    return onDispose { dm.removeKeyEventDispatcher(liveTvDispatcher) }
}

private fun DisposableEffectScope.livePlayerRecordingEffect(recEngine: RecordingEngine, player: VodPlayerApi): DisposableEffectResult =
    onDispose { recEngine.dispose(); player.stop(); player.release() }

private fun livePlayerVolumeUp(player: VodPlayerApi, volume: MutableState<Int>) {
    // Volume moves in steps of 10 and stays within 0 to 100, so 95 goes up to 100.
    setLivePlayerVolume(volume, (livePlayerVolume(volume)+10).coerceAtMost(100)); player.setVolume(livePlayerVolume(volume)); player.showOsd("Lautst\u00e4rke  ${livePlayerVolume(volume)}%", 1200, MarqueePosition.BOTTOM, Color.WHITE)
}

private fun livePlayerVolumeDown(player: VodPlayerApi, volume: MutableState<Int>) {
    setLivePlayerVolume(volume, (livePlayerVolume(volume)-10).coerceAtLeast(0)); player.setVolume(livePlayerVolume(volume)); player.showOsd("Lautst\u00e4rke  ${livePlayerVolume(volume)}%", 1200, MarqueePosition.BOTTOM, Color.WHITE)
}

private fun livePlayerStartVideo(player: VodPlayerApi, canvas: Canvas, url: String, timeshift: Boolean, timeshiftDir: String, videoReady: MutableState<Boolean>) {
    // If the player fails to initialise, nothing plays and videoReady stays false.
    if (!player.init()) return
    canvas.background = Color.BLACK
    // videoReady becomes true only once the player reports video output, not when play is called.
    player.setOnVideoOutput { setLivePlayerVideoReady(videoReady,true) }
    player.play(url, false, timeshift, timeshiftDir)
}

private fun livePlayerOnHierarchy(canvas: Canvas, start: () -> Unit, inited: MutableState<Boolean>, e: HierarchyEvent) {
    // The inited flag makes start run at most once, even when several hierarchy events arrive.
    if(!livePlayerInited(inited)&&canvas.isDisplayable) {
        setLivePlayerInited(inited, true)
        start()
    }
}

private fun livePlayerSetup(player: VodPlayerApi, canvas: Canvas, onBack: () -> Unit, inited: MutableState<Boolean>, volume: MutableState<Int>, osdBusy: AtomicBoolean, ch: LiveStream, url: String, timeshift: Boolean, timeshiftDir: String, videoReady: MutableState<Boolean>): Canvas {
    // Wiring runs only on the first call, so mouse controls and the hierarchy listener are not
    // added twice.
    if (!livePlayerInited(inited)) {
        player.setVideoCanvas(canvas)
        attachMouseControls(canvas, onBack=onBack, onVolumeUp={livePlayerVolumeUp(player, volume)}, onVolumeDown={livePlayerVolumeDown(player, volume)}, onMouseMove={livePlayerShowOsdNow(osdBusy, ch, player)})
        val start: () -> Unit = {livePlayerStartVideo(player, canvas, url, timeshift, timeshiftDir, videoReady)}
        // Playback starts only on a displayable canvas; otherwise it waits for the hierarchy
        // change that makes the canvas displayable.
        if (canvas.isDisplayable) {
            setLivePlayerInited(inited, true)
            start()
        } else canvas.addHierarchyListener { livePlayerOnHierarchy(canvas, start, inited, it) }
    }
    return canvas
}

private fun livePlayerNaechste(naechste: MutableState<XmltvProgramme?>): XmltvProgramme? = naechste.value

private fun setLivePlayerNaechste(naechste: MutableState<XmltvProgramme?>, programme: XmltvProgramme?) {
    naechste.value = programme
}

private fun livePlayerToggleErinnerung(erId: String, folge: XmltvProgramme, ch: LiveStream, player: VodPlayerApi, erinnerungTick: MutableState<Int>) {
    Erinnerungen.umschalten(erId, folge.title, ch.name, folge.start)
    // Raising the tick lets observers see that the reminder state changed.
    setLivePlayerErinnerungTick(erinnerungTick, livePlayerErinnerungTick(erinnerungTick) + 1)
    // The message follows the state after toggling: planned shows the reminder, otherwise it
    // reports deletion.
    player.showOsd(
        if (Erinnerungen.istGeplant(erId)) "🔔 Erinnerung: ${folge.title} (15 Min vorher)"
        else "Erinnerung gelöscht",
        4000, MarqueePosition.TOP
    )
}

private fun vodPlayerInited(inited: MutableState<Boolean>): Boolean = inited.value

private fun setVodPlayerInited(inited: MutableState<Boolean>, z: Boolean) {
    inited.value = z
}

private fun vodPlayerVideoReady(videoReady: MutableState<Boolean>): Boolean = videoReady.value

private fun setVodPlayerVideoReady(videoReady: MutableState<Boolean>, z: Boolean) {
    videoReady.value = z
}

internal fun vodPlayerPaused(paused: MutableState<Boolean>): Boolean = paused.value

internal fun setVodPlayerPaused(paused: MutableState<Boolean>, z: Boolean) {
    paused.value = z
}

private fun vodPlayerPositionMs(positionMs: MutableState<Long>): Long = positionMs.value

private fun setVodPlayerPositionMs(positionMs: MutableState<Long>, l: Long) {
    positionMs.value = l
}

private fun vodPlayerDurationMs(durationMs: MutableState<Long>): Long = durationMs.value

private fun setVodPlayerDurationMs(durationMs: MutableState<Long>, l: Long) {
    durationMs.value = l
}

internal fun vodPlayerWatcher(watcher: MutableState<CreditsWatcher?>): CreditsWatcher? = watcher.value

private fun setVodPlayerWatcher(watcher: MutableState<CreditsWatcher?>, value: CreditsWatcher?) {
    watcher.value = value
}

private fun vodPlayerAbspannLaeuft(abspannLaeuft: MutableState<Boolean>): Boolean = abspannLaeuft.value

private fun setVodPlayerAbspannLaeuft(abspannLaeuft: MutableState<Boolean>, z: Boolean) {
    abspannLaeuft.value = z
}

private fun vodPlayerVolume(volume: MutableState<Int>): Int = volume.value

private fun setVodPlayerVolume(volume: MutableState<Int>, i: Int) {
    volume.value = i
}

private fun vodPlayerBrightness(brightness: MutableState<Float>): Float = brightness.value

private fun setVodPlayerBrightness(brightness: MutableState<Float>, f: Float) {
    brightness.value = f
}

private fun vodPlayerTonspuren(tonspuren: MutableState<List<VodPlayerApi.Spur>>): List<VodPlayerApi.Spur> = tonspuren.value

private fun setVodPlayerTonspuren(tonspuren: MutableState<List<VodPlayerApi.Spur>>, list: List<VodPlayerApi.Spur>) {
    tonspuren.value = list
}

private fun vodPlayerUntertitelspuren(untertitelspuren: MutableState<List<VodPlayerApi.Spur>>): List<VodPlayerApi.Spur> = untertitelspuren.value
