package com.galrolin.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Canvas
import java.awt.Color
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import uk.co.caprica.vlcj.player.base.MarqueePosition

@Composable
fun LivePlayerScreen(ch: LiveStream, url: String, vm: DesktopViewModel, onBack: () -> Unit) {
    // The engine is read once per screen, so a changed setting only applies the next time this
    // screen is opened.
    val player = remember<VodPlayerApi> { if (AppSettings.engine() == "mpv") MpvPlayer() else VlcPlayer() }
    val canvas = remember { Canvas().apply { background = Color.BLACK } }
    val inited = remember { mutableStateOf(false) }
    val videoReady = remember { mutableStateOf(false) }   // erstes Bild da → Ladeanzeige weg
    val erinnerungTick = remember { mutableStateOf(0) }   // erhöht nach Glocken-Toggle → "Jetzt folgt" neu laden
    val osdBusy = java.util.concurrent.atomic.AtomicBoolean(false)

    // Beim Verlassen den Player dieses Kanals aufräumen.
    DisposableEffect(Unit) { disposeChannelPlayer(ch, player) }

    var paused by remember { mutableStateOf(false) }
    var volume by remember { mutableStateOf(100) }
    var brightness by remember { mutableStateOf(1f) }
    // Timeshift settings are also fixed for the lifetime of this screen.
    val timeshift = remember { AppSettings.timeshiftEnabled() }
    val timeshiftDir = remember { AppSettings.timeshiftDir() }
    var reconnects by remember { mutableStateOf(0) } // Anzahl der Neuverbindungs-Versuche

    // Watchdog: steht die Abspielposition 3s lang still, wird der Stream neu gestartet.
    // Die ersten 3 Versuche sofort, danach mit wachsender Pause (bis 30s) zwischen den Versuchen.
    // Eine sich bewegende Position setzt alles zurück; während der Pause wird nicht geprüft.
    LaunchedEffect(inited.value, paused) {
        if (!inited.value) return@LaunchedEffect
        // Both inited and paused are keys, so every pause toggle restarts this effect. The 15s
        // grace and all counters then start over.
        delay(15_000)                            // Grace: Erstverbindung + Buffering abwarten
        var letztePos = -1L
        var stillMs = 0L
        var versuche = 0                         // Neustart-Versuche seit der letzten gesunden Strecke
        var pauseMs = 0L                         // wachsende Backoff-Pause zwischen Versuchen
        while (true) {
            delay(1000)
            // Forgetting the last position while paused keeps a paused, frozen picture from
            // counting as a stall after resume.
            if (paused) { letztePos = -1L; stillMs = 0; continue }
            // The backoff counts down in 1s ticks, and checking resumes on the tick where it
            // reaches zero. No position is sampled during the pause, so a stream that recovers
            // meanwhile is only noticed afterwards.
            if (pauseMs > 0) { pauseMs -= 1000; if (pauseMs > 0) continue }
            val pos = player.currentPositionMs()
            // A position of zero or below neither counts as movement nor as standing still, so the
            // stall timer does not advance.
            if (pos <= 0) continue               // Player liefert noch keine Position
            if (pos != letztePos) {
                letztePos = pos; stillMs = 0
                // Any change in position resets the attempt count, the backoff and the reconnect
                // counter shown to the user.
                versuche = 0; pauseMs = 0; reconnects = 0   // Strecke gesund → Budget neu
                continue
            }
            stillMs += 1000
            // A stall means three consecutive 1s ticks with the same position.
            if (stillMs >= 3000) {
                stillMs = 0
                versuche++
                reconnects = versuche
                if (versuche <= 3) {
                    player.showOsd("🔄 ${I18n.s("Keine Daten — verbinde neu")} ($versuche/3)",
                        3000, MarqueePosition.BOTTOM, Color.WHITE)
                    player.play(url, muted = false, timeshift, timeshiftDir, startMs = 0)
                    // The position is cleared after the restart, so the first position reported
                    // afterwards is not compared with the old one and counts as movement.
                    letztePos = -1L
                } else {
                    // Backoff after the third attempt grows by 10s per attempt and is capped:
                    // attempt 4 waits 20s, attempt 5 waits 30s, attempt 6 and later also wait 30s.
                    pauseMs = (10_000L * (versuche - 2)).coerceAtMost(30_000L)
                    player.showOsd("🔄 ${I18n.s("Stream antwortet nicht — neuer Versuch")} ($versuche, ${pauseMs/1000}s)",
                        3000, MarqueePosition.BOTTOM, Color.WHITE)
                    player.play(url, muted = false, timeshift, timeshiftDir, startMs = 0)
                    letztePos = -1L
                }
            }
        }
    }

    val recEngine = remember { RecordingEngine() }
    var recMode by remember { mutableStateOf<AdhocRecMode?>(null) }
    var showRecDialog by remember { mutableStateOf(false) }
    val tsServerActive = remember { mutableStateOf(false) }  // Timeshift-Server läuft bereits
    val behindSec = remember { mutableStateOf(0L) }          // Rückstand hinter Live in Sekunden

    EscapeToBack(onBack)
    // Tasten-Dispatcher für die Live-TV-Steuerung
    val liveTvDispatcher = remember {
        // The dispatcher is created only once, so it gets state through getter and setter lambdas.
        // Captured values would go stale after the first composition.
        LiveTvDispatcher(player, timeshift, recEngine,
            { volume }, { volume = it }, tsServerActive, behindSec, { brightness }, { brightness = it },
            ch, vm, { paused }, { paused = it }, { showRecDialog }, { showRecDialog = it },
            { recMode }, { recMode = it },
        )
    }
    DisposableEffect(Unit) { disposeLiveTv(liveTvDispatcher) }
    // Kanal-OSD anzeigen, sobald der Player initialisiert ist
    LaunchedEffect(inited.value) {
        if (!inited.value) return@LaunchedEffect
        showOsdNow(osdBusy, ch, player)
    }
    LaunchedEffect(recMode) {
        if (recMode == AdhocRecMode.CURRENT_SHOW) {
            // The recording end comes from the EPG stop time of the current show. A stop time that
            // is missing or already past switches to endless recording.
            val end = XmltvEpg.getNowAndNext(ch.epgChannelId).first?.stop?.takeIf { it > System.currentTimeMillis() }
            // If recMode changes before the show ends, the effect is cancelled during the delay
            // and this stop is never reached.
            if (end != null) { delay(end - System.currentTimeMillis()); recEngine.stop(); recMode = null }
            else recMode = AdhocRecMode.ENDLESS   // keine EPG-Zeit → endlos
        }
    }
    // Beim Verlassen Aufnahme und Player aufräumen.
    DisposableEffect(Unit) { disposeRecording(recEngine, player) }

    Box(modifier = Modifier.fillMaxSize().background(ComposeColor.Black)) {
        // Video-Panel: bis zum ersten Bild nur 1dp groß.
        SwingPanel(
            factory = { setupVideoPanel(player, canvas, onBack, inited, volume, osdBusy, ch, url, timeshift, timeshiftDir, videoReady) },
            modifier = if (videoReady.value) Modifier.fillMaxSize() else Modifier.size(1.dp)
        )

        // Ladeanzeige bis das erste Bild steht
        if (!videoReady.value) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = accent)
                    Spacer(Modifier.height(14.dp))
                    Text(I18n.s("Verbinde…"), color = textHi, fontSize = 15.sp)
                }
            }
        }

        // Halbtransparente Top-Bar: Zurück + Kanalname + 🔔-Erinnerung + Pause
        Row(
            modifier = Modifier.fillMaxWidth().background(ComposeColor(0xAA0B0E14))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
        ) {
            Text(I18n.s("←"), color = accent, fontSize = 22.sp,
                modifier = Modifier.clickable(onClick = onBack).padding(end = 14.dp))
            Text(ch.name, color = textHi, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.weight(1f))

            // Erinnerung an die folgende Sendung (Glocke an/aus)
            val naechste = remember { mutableStateOf<XmltvProgramme?>(null) }
            // erinnerungTick is a key, so bumping it after a bell toggle reloads the next
            // programme and refreshes the bell state.
            LaunchedEffect(ch.epgChannelId, erinnerungTick.value) {
                naechste.value = withContext(Dispatchers.IO) { loadNaechste(ch) }
            }
            naechste.value?.let { folge ->
                val erId = "epg:${ch.epgChannelId}:${folge.start}"
                // The reminder id is built from the EPG channel id and the programme start. The
                // same show therefore always maps to the same id.
                val geplant = Erinnerungen.istGeplant(erId)
                Text(if (geplant) "🔔" else "🔕", fontSize = 16.sp,
                    color = if (geplant) accent else textMid,
                    modifier = Modifier.clickable { toggleErinnerung(erId, folge, ch, player, erinnerungTick) }
                        .padding(horizontal = 8.dp))
            }
            Text(if (paused) "▶" else "❚❚", fontSize = 18.sp, color = textHi,
                modifier = Modifier.clickable { doTogglePause(player, timeshift, ch, vm, { paused }, { paused = it }, tsServerActive) }
                    .padding(horizontal = 10.dp))
        }
        // REC-Anzeige im OSD, solange eine Aufnahme läuft; sonst OSD ausblenden.
        LaunchedEffect(recMode) {
            if (recMode != null)
                player.showOsd("● REC  " + if (recMode == AdhocRecMode.CURRENT_SHOW) "Sendung" else "endlos", 0, MarqueePosition.TOP_RIGHT, Color.RED)
            else player.hideOsd()
        }
    }

    // Sofort-Aufnahme: Dauer wählen (bis Sendungsende / endlos).
    if (showRecDialog) {
        // recMode is only set when startAdhocRecording reports success. Otherwise it stays null
        // and no REC marker is shown.
        AlertDialog(onDismissRequest = { showRecDialog = false },
            confirmButton = { TextButton(onClick = {
                showRecDialog = false
                recMode = if (startAdhocRecording(recEngine, vm, ch, AdhocRecMode.CURRENT_SHOW)) AdhocRecMode.CURRENT_SHOW else null
            }) { Text(I18n.s("Bis Sendungsende")) } },
            dismissButton = { Column(horizontalAlignment = Alignment.End) {
                TextButton(onClick = {
                    showRecDialog = false
                    recMode = if (startAdhocRecording(recEngine, vm, ch, AdhocRecMode.ENDLESS)) AdhocRecMode.ENDLESS else null
                }) { Text(I18n.s("Endlos (bis Stopp)")) }
                TextButton(onClick = { showRecDialog = false }) { Text(I18n.s("Abbrechen")) }
            } },
            title = { Text(I18n.s("Aufnahme starten")) },
            text = { Text(I18n.s("Dauer dieser Aufnahme:")) }, containerColor = card)
    }
}
