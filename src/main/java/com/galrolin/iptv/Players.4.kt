package com.galrolin.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import uk.co.caprica.vlcj.player.base.MarqueePosition
import java.awt.Canvas
import java.awt.Color as AwtColor

@Composable
fun VodPlayerScreen(vp: VodPlaying, vm: DesktopViewModel, onBack: () -> Unit) {
    // The engine setting is read once per screen. Changing it during playback does not swap the
    // player.
    val player: VodPlayerApi = remember { if (AppSettings.engine() == "mpv") MpvPlayer() else VlcPlayer() }
    val canvas = remember { Canvas().also { it.setBackground(AwtColor.BLACK) } }
    var inited by remember { mutableStateOf(false) }
    var videoReady by remember { mutableStateOf(false) }
    var paused by remember { mutableStateOf(false) }
    var positionMs by remember { mutableStateOf(0L) }
    var durationMs by remember { mutableStateOf(0L) }
    var watcher by remember { mutableStateOf<VlcMediaPlayerEventListener?>(null) }
    var abspannLaeuft by remember { mutableStateOf(false) }

    // Auto-Weiter: während der Abspann-Phase 5 s warten, danach zur nächsten Folge.
    LaunchedEffect(abspannLaeuft) {
        // This effect restarts whenever abspannLaeuft changes. If the flag is reset to false
        // during the 5 s wait, the pending delay is cancelled, and neither markWatched nor next
        // runs. Resetting it at the end restarts the effect, which then returns here at once.
        if (!abspannLaeuft) return@LaunchedEffect
        player.showOsd(
            "⏭ " + I18n.s("Abspann erkannt — nächste Folge in 5 s") +
                "  (B = " + I18n.s("bleiben") + ")", 5000, MarqueePosition.TOP,
        )
        // Waits as long as the OSD message above stays visible (5000 ms), then marks the episode
        // watched before switching.
        delay(5000L)
        abspannLaeuft = false
        vm.markWatched(vp.streamId)
        vp.next?.invoke()
    }
    var volume by remember { mutableStateOf(100) }
    var brightness by remember { mutableStateOf(1.0f) }   // Helligkeit, 1.0 = normal
    var tonspuren by remember { mutableStateOf(listOf<VodPlayerApi.Spur>()) }
    var untertitelspuren by remember { mutableStateOf(listOf<VodPlayerApi.Spur>()) }
    var tonMenu by remember { mutableStateOf(false) }
    var ccMenu by remember { mutableStateOf(false) }
    var bildMenu by remember { mutableStateOf(false) }
    var aktiverTon by remember { mutableStateOf<Int?>(null) }
    var aktiverCc by remember { mutableStateOf<Int?>(null) }
    var bildmodus by remember { mutableStateOf(VodPlayerApi.Bildmodus.ORIGINAL) }
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    // Resume: eine explizit übergebene Startposition hat Vorrang vor dem gespeicherten Stand.
    val key = vp.key
    val forceStartPos = vp.forceStartPos
    // An explicit start position wins even when it is 0, because only null falls back to the
    // stored resume position. The value is recomputed only when the key or the forced position
    // changes, not on every recomposition.
    val startPos = remember(key, forceStartPos) { vp.forceStartPos ?: ResumeStore.position(vp.key) }

    // Esc führt zurück.
    EscapeToBack(onBack)
    // After each arrow seek, the OSD is shown with the current pause state.
    ArrowSeek(player) { showVodOsd(player, vp, paused) }

    DisposableEffect(Unit) {
        vodDisposable(player, paused, vp)
    }

    // Sobald das Video bereit ist, das OSD einmal zeigen.
    LaunchedEffect(videoReady) { if (videoReady) showVodOsd(player, vp, paused) }

    // Audio/Untertitel ermitteln: erst wenn das Video bereit ist, höchstens 4 Versuche
    // im Abstand von 0,7 s, bis mindestens eine Spurliste vorliegt.
    LaunchedEffect(videoReady) {
        if (!videoReady) return@LaunchedEffect
        repeat(4) {
            delay(700)
            val t = player.tonspuren()
            val u = player.untertitelspuren()
            if (t.isNotEmpty()) tonspuren = t
            if (u.isNotEmpty()) untertitelspuren = u
            // Stops at the first attempt that yields any track list: at most 4 × 0.7 s = 2.8 s. An
            // empty result never overwrites a list already found. A list still empty at that point
            // stays empty.
            if (t.isNotEmpty() || u.isNotEmpty()) return@LaunchedEffect
        }
    }

    // The arrow keys change the volume in steps of 5, the same as the side strip.
    VolumeArrows(
        { volume += 5; player.setVolume(volume) },
        { volume -= 5; player.setVolume(volume) },
    )

    // Beim Verlassen: Position sichern und den Spieler freigeben.
    DisposableEffect(Unit) {
        onDispose {
            // The position and duration are read before release, because the player is no longer
            // queried after that.
            ResumeStore.save(vp.key, player.currentPositionMs(), player.durationMs())
            // The watcher reference is dropped before the player is released.
            watcher = null
            player.release()
        }
    }

    // Wiedergabezeit periodisch abfragen.
    LaunchedEffect(Unit) {
        var lastSaved = 0L
        while (true) {
            positionMs = player.currentPositionMs()
            durationMs = player.durationMs()
            // Wiedergabe-Position etwa alle 60 s sichern.
            if (positionMs > 0 && positionMs - lastSaved >= 60_000) {
                lastSaved = positionMs
                ResumeStore.save(vp.key, positionMs, durationMs)
                vp.seriesId?.let { sid ->
                    ResumeStore.saveSeriesLast(sid, vp.streamId, positionMs, durationMs)
                }
            }
            // Polls every 500 ms. The loop ends only when the composition leaves and the coroutine
            // is cancelled.
            delay(500)
        }
    }

    // Oben Titelleiste, unten Seekbar, seitlich Helligkeit und Lautstärke.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Video-Fläche; bis das Video bereit ist, nur 1 dp groß.
        SwingPanel(factory = { canvas },
            modifier = if (videoReady) Modifier.fillMaxSize() else Modifier.size(1.dp))
        // Ladeanzeige, bis das Video bereit ist.
        if (!videoReady) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = accent)
                Spacer(Modifier.height(14.dp))
                Text(I18n.s("Lade…"), color = textHi, fontSize = 15.sp)
            }
        }
        // Kopfleiste, halbtransparent.
        Row(Modifier.fillMaxWidth().background(Color(0xAA0B0E14)).padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text(I18n.s("←"), color = accent, fontSize = 22.sp,
                    modifier = Modifier.clickable { onBack() }.padding(end = 14.dp))
                Text(vp.title, color = textHi, fontSize = 16.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.weight(1f))
            // ── Audiospur ──
            if (tonspuren.size > 1) Box {
                // The audio menu appears only when there is a choice between at least two tracks.
                // Its icon turns accent once a track was picked manually.
                Text("🎧", color = if (aktiverTon != null) accent else textHi, fontSize = 16.sp,
                    modifier = Modifier.clickable { tonMenu = true }.padding(horizontal = 8.dp))
                DropdownMenu(expanded = tonMenu, onDismissRequest = { tonMenu = false }) {
                    tonspuren.forEach { s ->
                        DropdownMenuItem(text = { Text(s.label) }, onClick = {
                            player.waehleTonspur(s.id); aktiverTon = s.id; tonMenu = false
                        })
                    }
                }
            }
            // ── Untertitel (CC) ──
            if (untertitelspuren.isNotEmpty()) Box {
                // Subtitles get a menu even for a single track, because "Aus" is always offered.
                // It passes -1 and clears aktiverCc, so the icon returns to textHi.
                Text("CC", color = if (aktiverCc != null) accent else textHi, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { ccMenu = true }.padding(horizontal = 8.dp))
                DropdownMenu(expanded = ccMenu, onDismissRequest = { ccMenu = false }) {
                    DropdownMenuItem(text = { Text("Aus") }, onClick = {
                        player.waehleUntertitel(-1); aktiverCc = null; ccMenu = false
                    })
                    untertitelspuren.forEach { s ->
                        DropdownMenuItem(text = { Text(s.label) }, onClick = {
                            player.waehleUntertitel(s.id); aktiverCc = s.id; ccMenu = false
                        })
                    }
                }
            }
            // ── Bildmodus (Seitenverhältnis) ──
            Box {
                // Accent marks any mode other than ORIGINAL.
                Text("▭", color = if (bildmodus != VodPlayerApi.Bildmodus.ORIGINAL) accent else textHi, fontSize = 16.sp,
                    modifier = Modifier.clickable { bildMenu = true }.padding(horizontal = 8.dp))
                DropdownMenu(expanded = bildMenu, onDismissRequest = { bildMenu = false }) {
                    // Offers the modes in enum declaration order, labelled by their enum names.
                    VodPlayerApi.Bildmodus.values().forEach { m ->
                        DropdownMenuItem(text = { Text(m.name) }, onClick = {
                            player.setzeBildmodus(m); bildmodus = m; bildMenu = false
                        })
                    }
                }
            }
            // The icon follows the local paused flag, flipped alongside togglePause, not a state
            // read back from the player.
            Text(if (paused) "▶" else "❚❚", color = textHi, fontSize = 18.sp,
                modifier = Modifier.clickable { player.togglePause(); paused = !paused }.padding(horizontal = 10.dp))
        }
        // ── Kompakte Player-Steuerung: Timeline (Touch + ←/→) mit Zeiten. ──
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color(0xAA0B0E14))
                .padding(horizontal = 16.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            // Timeline als Slider; ohne bekannte Dauer nur ein leerer Balken.
            if (durationMs > 0) {
                // Clamped so the slider value stays inside valueRange if the reported position
                // runs past the duration. Every drag step issues a seek.
                Slider(
                    value = minOf(positionMs, durationMs).toFloat(),
                    onValueChange = { player.seekTo(it.toLong()) },
                    valueRange = 0f..durationMs.toFloat(),
                    colors = SliderDefaults.colors(thumbColor = accent, activeTrackColor = accent,
                        inactiveTrackColor = Color(0x33555555)),
                )
            } else {
                // Shown while the duration is still 0, meaning not yet known.
                LinearProgressIndicator(progress = { 0f }, modifier = Modifier.fillMaxWidth().height(3.dp), color = accent)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Text(fmt(positionMs), color = textMid, fontSize = 11.sp)
                Spacer(Modifier.weight(1f))
                Text(fmt(durationMs), color = textMid, fontSize = 11.sp)
            }
        }
        // ── Helligkeit (links) + Lautstärke (rechts) als seitliche Leisten ──
        EdgeStrip("🔆 " + (brightness * 100).toInt() + "%", (brightness / 2f).coerceIn(0f, 1f),
            onUp = { brightness += 0.1f; player.setBrightness(brightness) },
            onDown = { brightness -= 0.1f; player.setBrightness(brightness) },
            modifier = Modifier.align(Alignment.CenterStart).fillMaxHeight())
        // The strip fill is volume / 100, so 100 % fills it completely.
        EdgeStrip("🔊 " + volume + "%", volume / 100f,
            onUp = { volume += 5; player.setVolume(volume) },
            onDown = { volume -= 5; player.setVolume(volume) },
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}
