package com.galrolin.iptv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import java.awt.Canvas
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.caprica.vlcj.player.base.MarqueePosition

/**
 * Shows the on-screen display of a movie/series: play/pause icon, title
 * and remaining time.
 */
internal fun showVodOsd(player: VodPlayerApi, vp: VodPlaying, paused: MutableState<Boolean>) {
    val dur  = player.durationMs()
    // Clamped at 0 so a position past the reported duration never shows a negative time, e.g.
    // duration 600000 and position 601200 give 0. A duration of 0 or less is treated as unknown.
    val rest = if (dur > 0L) (dur - player.currentPositionMs()).coerceAtLeast(0L) else 0L
    val icon = if (paused.value) "⏸" else "▶"
    // With an unknown duration the remaining-time part is left out, so only the icon and title are
    // shown.
    val restTxt = if (dur > 0L) "  ·  noch ${fmt(rest)}" else ""
    player.showOsd("$icon ${vp.title}$restTxt", 5_000, MarqueePosition.TOP)
}

/**
 * Installs a keyboard dispatcher for the player screen and removes it again
 * when the effect is disposed.
 */
private fun DisposableEffectScope.createKeyDispatcherEffect(
    player: VodPlayerApi,
    paused: MutableState<Boolean>,
    vp: VodPlaying,
): DisposableEffectResult {
    val dispatcher = object : KeyEventDispatcher {
        override fun dispatchKeyEvent(e: KeyEvent): Boolean {
            // Only KEY_PRESSED counts, so a single keystroke does not also trigger the OSD on its
            // typed and released events.
            if (e.id == KeyEvent.KEY_PRESSED) showVodOsd(player, vp, paused)
            // Returning false passes the event on to normal dispatch; the OSD is shown without
            // taking the key away from other handlers.
            return false
        }
    }
    val manager    = KeyboardFocusManager.getCurrentKeyboardFocusManager()
    // This registers with the global focus manager, so the dispatcher sees every key in the
    // application until it is removed below.
    manager.addKeyEventDispatcher(dispatcher)
    return onDispose {
        manager.removeKeyEventDispatcher(dispatcher)
    }
}

/** Raises the volume by 10, up to 100. */
private fun raiseVolume(player: VodPlayerApi, volume: MutableState<Int>) {
    // Steps of 10, capped at 100, e.g. 95 becomes 100.
    volume.value = (volume.value + 10).coerceAtMost(100)
    player.setVolume(volume.value)
}

/** Lowers the volume by 10, down to 0. */
private fun lowerVolume(player: VodPlayerApi, volume: MutableState<Int>) {
    volume.value = (volume.value - 10).coerceAtLeast(0)
    player.setVolume(volume.value)
}

/** Cleans up the credits watcher when the player screen is left. */
private fun DisposableEffectScope.createWatcherEffect(
    player: VodPlayerApi,
    vp: VodPlaying,
    watcher: MutableState<CreditsWatcher?>,
): DisposableEffectResult = onDispose {
    // A watcher only exists when a following program is set.
    if (vp.next != null) watcher.value?.stop()
    player.stop()
}

/** Raises the volume by 10 from the canvas mouse controls. */
private fun raiseVolumeOnCanvas(player: VodPlayerApi, volume: MutableState<Int>) {
    volume.value = (volume.value + 10).coerceAtMost(100)
    player.setVolume(volume.value)
}

/** Lowers the volume by 10 from the canvas mouse controls. */
private fun lowerVolumeOnCanvas(player: VodPlayerApi, volume: MutableState<Int>) {
    volume.value = (volume.value - 10).coerceAtLeast(0)
    player.setVolume(volume.value)
}

/**
 * Starts the media player with the movie or series file.
 *
 * With a following program ([vp].next != null) a [CreditsWatcher] starts in parallel:
 * [abspannLaeuft] becomes `true` as soon as the watcher reports the credits.
 * Without a following program the player runs without a credits watcher.
 *
 * Does nothing if already initialized ([inited] = true), so the player
 * is never started twice.
 */
private fun startPlayback(
    player: VodPlayerApi,
    vp: VodPlaying,
    scope: CoroutineScope,
    startPos: Long,
    inited: MutableState<Boolean>,
    videoReady: MutableState<Boolean>,
    vm: DesktopViewModel,
    abspannLaeuft: MutableState<Boolean>,
    watcher: MutableState<CreditsWatcher?>,
) {
    // Already initialized — prevents the player from starting twice.
    if (inited.value) return
    // Set before init, so a repeated call (for example from the hierarchy listener) returns early.
    // If init fails, it stays true and playback is not retried.
    inited.value = true

    if (player.init()) {
        // Display only after the first video frame is rendered (no black flicker at the start).
        if (player is VlcPlayer) {
            player.setOnVideoOutput { videoReady.value = true }
        } else {
            // Players other than VlcPlayer give no first-frame callback, so the video is shown at
            // once.
            videoReady.value = true
        }
        // Auto-advance at the natural end: mark as watched, then play the next program.
        val advance: () -> Unit = {
            vm.markWatched(vp.streamId)
            vp.next?.invoke()
        }
        // Registered before play, so the end callback is in place when playback begins.
        player.setOnVodEnded { advance() }

        // Watcher: only when vp.next != null (= a following program exists).
        if (vp.next != null) {
            val w = CreditsWatcher(player) { abspannLaeuft.value = true }
            watcher.value = w
            scope.launch { w.run() }
        }

        // Starts paused at startPos, which is in milliseconds like the other positions.
        player.play(vp.url, startPaused = true, startPos = startPos)
    }
}

/**
 * Prepares the rendering canvas of the media player for the first time.
 *
 * `setVideoCanvas` is called immediately. [startPlayback] runs only once the
 * canvas is displayable (via [Canvas.isDisplayable] or a hierarchy listener),
 * since the native video output needs a displayable component.
 *
 * Only executed while not yet initialized (see [inited]).
 */
private fun setupCanvas(
    player: VodPlayerApi,
    canvas: Canvas,
    onBack: () -> Unit,
    inited: MutableState<Boolean>,
    volume: MutableState<Int>,
    vp: VodPlaying,
    paused: MutableState<Boolean>,
    scope: CoroutineScope,
    startPos: Long,
    videoReady: MutableState<Boolean>,
    vm: DesktopViewModel,
    abspannLaeuft: MutableState<Boolean>,
    watcher: MutableState<CreditsWatcher?>,
): Canvas {
    // On later calls the same canvas is returned unchanged, so controls and listeners are attached
    // only once.
    if (!inited.value) {
        player.setVideoCanvas(canvas)
        // Mouse controls on the canvas; every mouse movement shows the OSD.
        attachMouseControls(
            canvas       = canvas,
            onBack       = onBack,
            onVolumeUp   = { raiseVolumeOnCanvas(player, volume) },
            onVolumeDown = { lowerVolumeOnCanvas(player, volume) },
            onMouseMove  = { showVodOsd(player, vp, paused) },
        )
        val doStart: () -> Unit = {
            startPlayback(player, vp, scope, startPos, inited, videoReady, vm, abspannLaeuft, watcher)
        }
        if (canvas.isDisplayable) {
            doStart()
        } else {
            // The listener fires on any hierarchy change and is never removed. The inited guard in
            // startPlayback makes later calls do nothing.
            canvas.addHierarchyListener {
                if (canvas.isDisplayable) doStart()
            }
        }
    }
    return canvas
}

/** Stops or starts the playback depending on the current pause state. */
private fun togglePause(player: VodPlayerApi, paused: MutableState<Boolean>) {
    paused.value = !paused.value
    // The state is flipped first, and the player then follows the new value.
    if (paused.value) player.pause() else player.resume()
}

/** Jumps to [position] ms in the currently playing media file. */
private fun seekPlayer(player: VodPlayerApi, position: Float) {
    // Truncates toward zero, e.g. 1234.9f becomes 1234. A Float holds whole milliseconds exactly
    // only up to 2^24, about 4.66 hours.
    player.seekTo(position.toLong())
}

/** Increases the brightness by 0.1, up to 2.0. */
private fun raiseBrightness(player: VodPlayerApi, brightness: MutableState<Float>) {
    // Repeated 0.1f steps collect float rounding error. The clamp still keeps the value at or
    // below 2.0.
    brightness.value = (brightness.value + 0.1f).coerceAtMost(2.0f)
    player.setBrightness(brightness.value)
}

/** Decreases the brightness by 0.1, down to 0.0. */
private fun lowerBrightness(player: VodPlayerApi, brightness: MutableState<Float>) {
    brightness.value = (brightness.value - 0.1f).coerceAtLeast(0.0f)
    player.setBrightness(brightness.value)
}

/** Increases the volume by 10 from the control panel. */
private fun raiseVolumeFromPanel(player: VodPlayerApi, volume: MutableState<Int>) {
    volume.value = (volume.value + 10).coerceAtMost(100)
    player.setVolume(volume.value)
}

/** Decreases the volume by 10 from the control panel. */
private fun lowerVolumeFromPanel(player: VodPlayerApi, volume: MutableState<Int>) {
    volume.value = (volume.value - 10).coerceAtLeast(0)
    player.setVolume(volume.value)
}
