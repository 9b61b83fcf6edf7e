/*
 * Builds the desktop live-TV and on-demand player screens. Each screen picks an mpv or VLC backend
 * behind VodPlayerApi and embeds an AWT Canvas through SwingPanel. Playback starts only once that
 * canvas is displayable, and an inited state stops it from starting twice. Input comes from global
 * KeyEventDispatchers, which DisposableEffects register with the KeyboardFocusManager and remove
 * on dispose, and from AWT mouse listeners on the canvas; all of them call the player and write
 * Compose MutableState values passed down as parameters. The live screen adds a stall watchdog
 * with reconnect backoff, pause through a local timeshift buffer or a provider archive URL, ad-hoc
 * recording and guide reminders; the VOD screen adds resume positions, track and aspect menus,
 * position polling and auto-advance when credits are detected.
 */
package com.galrolin.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Canvas
import java.awt.Color
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.event.HierarchyEvent
import java.awt.event.KeyEvent
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.co.caprica.vlcj.player.base.MarqueePosition

/**
 * Read once when the file's class is loaded; any os.name containing "win" after lowercasing counts
 * as Windows.
 */
val isWindowsOS: Boolean = System.getProperty("os.name").lowercase().contains("win")

/**
 * Turns each Escape press into onBack for as long as this composable stays in composition.
 * Returning true consumes the key, so the focused component and later dispatchers never see
 * Escape.
 */
@Composable
private fun EscapeToBack(onBack: () -> Unit) {
    // The dispatcher below is remembered once, so it reads onBack through this updated state;
    // otherwise it would keep calling the lambda from the first composition.
    val currentOnBack by rememberUpdatedState(onBack)
    val dispatcher = remember {
        object : KeyEventDispatcher {
            override fun dispatchKeyEvent(e: KeyEvent): Boolean {
                if (e.id == KeyEvent.KEY_PRESSED && e.keyCode == KeyEvent.VK_ESCAPE) {
                    currentOnBack()
                    return true
                }
                return false
            }
        }
    }
    // Keyed on Unit, so the dispatcher is added once and the same instance is removed on dispose;
    // without the removal Escape would keep firing onBack after the screen is gone.
    DisposableEffect(Unit) {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispatcher)
        onDispose { KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispatcher) }
    }
}

/** Maus-Steuerung am Player-Canvas:
 *  - Linksklick: Zurück (onBack).
 *  - Linksklick-Doppelklick: Vollbild umschalten.
 *  - Mausrad: Lautstärke (hoch/runter). Mittel- und Rechtsklick ohne Bindung.
 *  - Mausbewegung (optional): ruft onMouseMove, auf max. 1×/150 ms gedrosselt. */
private fun attachMouseControls(
    canvas: java.awt.Canvas,
    onBack: () -> Unit,
    onVolumeUp: () -> Unit,
    onVolumeDown: () -> Unit,
    onMouseMove: (() -> Unit)? = null,
) {
    // Single-Click mit Verzögerung (Swing-Timer), damit ein Doppelklick NICHT vorher "Zurück" auslöst:
    // erster Klick startet einen 250-ms-Timer; ein zweiter Klick binnen dieser Zeit storniert ihn.
    var clickTimer: javax.swing.Timer? = null
    // Motion throttle: lastTs holds the time of the last accepted move. A move 149 ms later is
    // dropped, one 150 ms or more later fires. The very first move always passes because lastTs
    // starts at 0.
    if (onMouseMove != null) {
        val lastTs = java.util.concurrent.atomic.AtomicLong(0)
        canvas.addMouseMotionListener(object : java.awt.event.MouseMotionAdapter() {
            override fun mouseMoved(e: java.awt.event.MouseEvent) {
                val now = System.currentTimeMillis()
                if (now - lastTs.get() < 150L) return
                lastTs.set(now)
                // mark and done bracket the callback in the player log, so slow OSD work shows up
                // as the gap between the two entries.
                PlayerLog.mark("mouseMoved (OSD)")
                onMouseMove()
                PlayerLog.done("mouseMoved")
            }
        })
    }
    // clickTimer is a local captured by this listener, so it survives between clicks on this
    // canvas and lets a later click cancel the pending single-click action.
    canvas.addMouseListener(object : java.awt.event.MouseAdapter() {
        // Roh-Logs direkt auf AWT-Ebene, zur Diagnose der ankommenden Press-/Release-Events.
        override fun mousePressed(e: java.awt.event.MouseEvent) {
            PlayerLog.log("mousePressed btn=${e.button} count=${e.clickCount} x=${e.x} y=${e.y}")
        }
        override fun mouseReleased(e: java.awt.event.MouseEvent) {
            PlayerLog.log("mouseReleased btn=${e.button} count=${e.clickCount} x=${e.x} y=${e.y}")
        }
        // Every button is logged here, but only button 1 gets past the next check.
        override fun mouseClicked(e: java.awt.event.MouseEvent) {
            PlayerLog.mark("mouseClicked btn=${e.button} count=${e.clickCount}")
            // Nur linke Taste hat Fenster-Aktionen (Vollbild/Zurück). Middle/Right bleiben ohne Bindung.
            if (e.button != java.awt.event.MouseEvent.BUTTON1) return
            // clickCount 2 or more counts as a double click, so a third fast click toggles
            // fullscreen again instead of going back.
            if (e.clickCount >= 2) {
                // Double-Click → Vollbild. Laufenden Einzelklick-Timer stornieren, damit kein "Zurück" folgt.
                clickTimer?.stop()
                PlayerLog.log("Doppelklick -> Vollbild toggle")
                // The toggle is posted to the Swing event thread rather than run inside the
                // listener.
                SwingUtilities.invokeLater { FullscreenController.toggle() }
            } else {
                // Einen noch laufenden Timer eines vorherigen Klicks stoppen.
                clickTimer?.stop()
                // 250 ms Verzögerung: wartet kurz, ob ein zweiter Klick (Doppelklick) folgt → dann nichts.
                val t = javax.swing.Timer(250) {
                    PlayerLog.log("Einzelklick-Timer feuert -> onBack")
                    SwingUtilities.invokeLater { onBack() }
                }
                // One-shot timer: with repeats on, onBack would fire every 250 ms until stopped.
                t.isRepeats = false
                t.start()
                // Kept so the next click, single or double, can stop it within the 250 ms window.
                clickTimer = t
            }
        }
    })
    // A negative wheelRotation is movement away from the user. Each notch queues one volume step;
    // a rotation of -3 queues three onVolumeUp calls on the event thread.
    canvas.addMouseWheelListener { e ->
        // mark VOR dem Einreihen der Aktionen, done danach.
        val clicks = e.wheelRotation
        // Logged before the volume actions are queued; done is logged once they are queued, not
        // after they run.
        PlayerLog.mark("wheel $clicks")
        if (clicks < 0) repeat(-clicks) { javax.swing.SwingUtilities.invokeLater { onVolumeUp() } }
        else if (clicks > 0) repeat(clicks) { javax.swing.SwingUtilities.invokeLater { onVolumeDown() } }
        PlayerLog.done("wheel")
    }
}

/** Pfeiltasten (links/rechts) im Player-Fenster = Spulen im laufenden Video. */
@Composable
private fun ArrowSeek(player: VodPlayerApi, onSeek: (() -> Unit)? = null) {
    // Dispatcher wird nur bei einem anderen Player neu erzeugt.
    val dispatcher = remember(player) {
        // Right seeks +10,000 ms and Left -10,000 ms. onSeek runs before seekBy, so the VOD OSD is
        // refreshed from the pre-seek position. Other keys return false and pass on.
        object : KeyEventDispatcher {
            override fun dispatchKeyEvent(e: KeyEvent): Boolean {
                if (e.id != KeyEvent.KEY_PRESSED) return false
                val seek = when (e.keyCode) {
                    KeyEvent.VK_RIGHT -> 10_000L
                    KeyEvent.VK_LEFT -> -10_000L
                    else -> return false
                }
                PlayerLog.mark("arrowSeek key=${e.keyCode} seek=$seek")
                onSeek?.invoke()
                player.seekBy(seek)
                return true
            }
        }
    }
    // Keyed on the dispatcher, so a new player removes the old dispatcher and adds the new one;
    // kfm is fetched once and reused for the removal.
    DisposableEffect(dispatcher) {
        val kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager()
        kfm.addKeyEventDispatcher(dispatcher)
        onDispose { kfm.removeKeyEventDispatcher(dispatcher) }
    }
}

/**
 * R calls onStartRequest and S calls onStop, and both keys are consumed. The remember has no key,
 * so the lambdas from the first composition are the ones called.
 */
@Composable private fun RecordKeys(onStartRequest: () -> Unit, onStop: () -> Unit) {
    val dispatcher = remember {
        object : KeyEventDispatcher {
            override fun dispatchKeyEvent(e: KeyEvent): Boolean {
                if (e.id != KeyEvent.KEY_PRESSED) return false
                when (e.keyCode) {
                    KeyEvent.VK_R -> onStartRequest()
                    KeyEvent.VK_S -> onStop()
                    else -> return false
                }
                return true
            }
        }
    }

    DisposableEffect(Unit) {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispatcher)
        onDispose { KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispatcher) }
    }
}

/** Startet eine Ad-hoc-Aufnahme nach AppSettings.recordingsDir + "name_TIMESTAMP.ts". */
fun startAdhocRecording(engine: RecordingEngine, vm: DesktopViewModel, ch: LiveStream, mode: AdhocRecMode): Boolean {
    // Returns false without touching the engine when the view model has no stream URL for the
    // channel.
    val url = vm.streamUrlFor(ch) ?: return false
    val dir = java.io.File(AppSettings.recordingsDir())
    // Local time at the default locale, formatted as yyyyMMdd_HHmmss, so names from different
    // starts sort by time.
    val ts = java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.getDefault()).format(java.util.Date())
    // Every character outside ASCII letters, digits, dot, underscore and hyphen becomes an
    // underscore; "News 24/7" becomes "News_24_7".
    val safeName = ch.name.replace(Regex("[^A-Za-z0-9._-]"), "_")
    val file = java.io.File(dir, "${safeName}_$ts.ts")
    // The result of engine.start is the caller's only sign that recording began; LivePlayerScreen
    // sets recMode only when it is true.
    return engine.start(url, file)
}

/** Pfeil-hoch/-runter = Lautstärke im Player-Fenster. */
@Composable
private fun VolumeArrows(onUp: () -> Unit, onDown: () -> Unit) {
    // Up and Down are consumed; all other keys return false so other dispatchers still see them.
    // The remember has no key, so the first composition's callbacks stay in use.
    val dispatcher = remember {
        object : KeyEventDispatcher {
            override fun dispatchKeyEvent(e: KeyEvent): Boolean {
                if (e.id != KeyEvent.KEY_PRESSED) return false
                when (e.keyCode) {
                    KeyEvent.VK_UP -> onUp()
                    KeyEvent.VK_DOWN -> onDown()
                    else -> return false
                }
                return true
            }
        }
    }

    DisposableEffect(Unit) {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispatcher)
        onDispose { KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispatcher) }
    }
}

// Draws a vertical value strip with increment and decrement arrows
// that appear while the strip is hovered.
@Composable
private fun EdgeStrip(
    valueLabel: String,
    fraction: Float,
    onIncrement: () -> Unit,
    onDecrement: () -> Unit,
    modifier: Modifier
) {
    // Hover is tracked on the outer Box, which keeps its size from the caller's modifier even when
    // empty, so hovering the bare edge still reveals the controls.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    Box(
        modifier = modifier.hoverable(interaction),
        contentAlignment = Alignment.TopStart
    ) {
        // When the strip is not hovered nothing is drawn, so the video edge stays visible.
        if (hovered) {
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(44.dp)
                    .background(ComposeColor(0x660B0E14)),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // Clicking the up arrow calls onIncrement; range limits are left to the caller.
                Text(
                    I18n.s("▲"),
                    color = accent,
                    fontSize = 20.sp,
                    modifier = Modifier
                        .clickable(onClick = onIncrement)
                        .padding(vertical = 10.dp)
                )
                // A 120 dp track whose inner box fills from the bottom; a fraction of 0.5 fills 60
                // dp, and values outside 0..1 are clamped only for drawing.
                Box(
                    modifier = Modifier
                        .width(10.dp)
                        .height(120.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .background(ComposeColor(0x66FFFFFF))
                ) {
                    // Filled from the bottom up — its height *is* the value.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .fillMaxHeight(fraction.coerceIn(0f, 1f))
                            .background(accent)
                    )
                }
                // valueLabel is shown as given, between the track and the down arrow.
                Text(valueLabel, color = textHi, fontSize = 12.sp)
                Text(
                    I18n.s("▼"),
                    color = accent,
                    fontSize = 20.sp,
                    modifier = Modifier
                        .clickable(onClick = onDecrement)
                        .padding(vertical = 10.dp)
                )
            }
        }
    }
}

/**
 * Live channel screen: it chooses a backend, embeds the video canvas, runs the stall watchdog, and
 * wires keys, mouse, recording and reminders to the player and to shared state.
 */
@Composable
fun LivePlayerScreen(ch: LiveStream, url: String, vm: DesktopViewModel, onBack: () -> Unit) {
    // Any engine setting other than "mpv" gives VlcPlayer; the choice is made once per screen.
    val player = remember<VodPlayerApi> { if (AppSettings.engine() == "mpv") MpvPlayer() else VlcPlayer() }
    val canvas = remember { Canvas().apply { background = Color.BLACK } }
    // Becomes true when playback is started; the watchdog and the channel-OSD effects wait for it.
    val inited = remember { mutableStateOf(false) }
    // Set by the player's onVideoOutput callback; until then the video panel stays 1 dp and the
    // spinner shows.
    val videoReady = remember { mutableStateOf(false) }   // erstes Bild da → Ladeanzeige weg
    val erinnerungTick = remember { mutableStateOf(0) }   // erhöht nach Glocken-Toggle → "Jetzt folgt" neu laden
    // Guards livePlayerShowOsdNow so mouse movement and startup cannot build two channel cards at
    // the same moment.
    val osdBusy = java.util.concurrent.atomic.AtomicBoolean(false)

    // Beim Verlassen den Player dieses Kanals aufräumen.
    PlayerDisposableEffect(player)

    // The State object is kept next to the delegated var so that helpers outside composition write
    // the same state the UI reads.
    val pausedState = remember { mutableStateOf(false) }
    var paused by pausedState
    val volumeState = remember { mutableStateOf(100) }
    var volume by volumeState
    var brightness by remember { mutableStateOf(1f) }
    // The timeshift settings are read once per screen, so a change in settings affects only the
    // next screen.
    val timeshift = remember { AppSettings.timeshiftEnabled() }
    val timeshiftDir = remember { AppSettings.timeshiftDir() }
    // With timeshift, VLC plays the line's .ts stream: on the .m3u8 its HLS demux pauses by itself
    // and drops what it buffered, so a pause would resume near live.
    val url = if (timeshift && player is VlcPlayer && ch.directUrl == null) url.removeSuffix(".m3u8") + ".ts" else url
    // Mirrors the watchdog's attempt count and is reset to 0 whenever the position moves again.
    var reconnects by remember { mutableStateOf(0) } // Anzahl der Neuverbindungs-Versuche

    // Watchdog: steht die Abspielposition 3s lang still, wird der Stream neu gestartet.
    // Die ersten 3 Versuche sofort, danach mit wachsender Pause (bis 30s) zwischen den Versuchen.
    // Eine sich bewegende Position setzt alles zurück; während der Pause wird nicht geprüft.
    LaunchedEffect(inited.value, paused) {
        // The effect restarts whenever inited or paused changes, so each pause toggle starts a
        // fresh 15 s grace period and clears the counters.
        if (!inited.value) return@LaunchedEffect
        delay(15_000)                            // Grace: Erstverbindung + Buffering abwarten
        var letztePos = -1L
        var stillMs = 0L
        var versuche = 0                         // Neustart-Versuche seit der letzten gesunden Strecke
        var pauseMs = 0L                         // wachsende Backoff-Pause zwischen Versuchen
        while (true) {
            delay(1000)
            // While paused, the counters reset so the frozen position is never taken for a stall.
            if (paused) { letztePos = -1L; stillMs = 0; continue }
            // Backoff countdown: with pauseMs at 20,000, the loop skips 19 one-second ticks and
            // checks the position again on the 20th.
            if (pauseMs > 0) { pauseMs -= 1000; if (pauseMs > 0) continue }
            val pos = player.currentPositionMs()
            // A position of zero or less neither resets nor counts as still.
            if (pos <= 0) continue               // Player liefert noch keine Position
            // Any movement marks the stream healthy and clears the attempts, the backoff and the
            // reconnects counter.
            if (pos != letztePos) {
                letztePos = pos; stillMs = 0
                versuche = 0; pauseMs = 0; reconnects = 0   // Strecke gesund → Budget neu
                continue
            }
            stillMs += 1000
            // The first reading only sets letztePos, so a stall is acted on after three further
            // unchanged seconds, about 4 s after the last movement.
            if (stillMs >= 3000) {
                stillMs = 0
                versuche++
                reconnects = versuche
                // Attempts 1 to 3 replay the same URL from 0 at once; letztePos is reset so the
                // old position is not compared with the new stream.
                if (versuche <= 3) {
                    player.showOsd("🔄 ${I18n.s("Keine Daten — verbinde neu")} ($versuche/3)",
                        3000, MarqueePosition.BOTTOM, Color.WHITE)
                    player.play(url, false, timeshift, timeshiftDir, 0L)
                    letztePos = -1L
                } else {
                    // Backoff grows by 10 s from attempt 4: attempt 4 waits 20 s, attempt 5 waits
                    // 30 s, and later attempts stay at the 30 s cap.
                    pauseMs = (10_000L * (versuche - 2)).coerceAtMost(30_000L)
                    player.showOsd("🔄 ${I18n.s("Stream antwortet nicht — neuer Versuch")} ($versuche, ${pauseMs/1000}s)",
                        3000, MarqueePosition.BOTTOM, Color.WHITE)
                    player.play(url, false, timeshift, timeshiftDir, 0L)
                    letztePos = -1L
                }
            }
        }
    }

    // One engine per screen; it is released by livePlayerRecordingEffect on dispose.
    val recEngine = remember { RecordingEngine() }
    // null means no recording is running; CURRENT_SHOW and ENDLESS select how recording ends.
    var recMode by remember { mutableStateOf<AdhocRecMode?>(null) }
    var showRecDialog by remember { mutableStateOf(false) }
    // Set when a pause moved playback onto the provider archive URL; from then on the arrow keys
    // track how far playback is behind live.
    val tsServerActive = remember { mutableStateOf(false) }  // Timeshift-Server läuft bereits
    // Seconds behind live while on the archive stream; never below 0, and 0 shows "LIVE".
    val behindSec = remember { mutableStateOf(0L) }          // Rückstand hinter Live in Sekunden

    EscapeToBack(onBack)
    // Tasten-Dispatcher für die Live-TV-Steuerung
    val liveTvDispatcher = remember {
        // Remembered once with getter and setter lambdas over the delegated vars, so each key
        // press reads the current volume, pause, dialog and recording state rather than values
        // from creation time.
        LiveTvDispatcher(player, timeshift, recEngine,
            { volume }, { volume = it }, tsServerActive, behindSec, { brightness }, { brightness = it },
            ch, vm, { paused }, { paused = it }, { showRecDialog }, { showRecDialog = it },
            { recMode }, { recMode = it },
        )
    }
    // Registers the live key dispatcher and removes it when the screen leaves.
    DisposableEffect(Unit) { livePlayerLiveTvEffect(liveTvDispatcher) }
    // Kanal-OSD anzeigen, sobald der Player initialisiert ist
    LaunchedEffect(inited.value) {
        if (!inited.value) return@LaunchedEffect
        // The channel card is shown once, after the player has been started.
        livePlayerShowOsdNow(osdBusy, ch, player)
    }
    LaunchedEffect(recMode) {
        // For CURRENT_SHOW, the end time is the stop of the current guide programme if it lies in
        // the future; 25 minutes left gives a delay of 1,500,000 ms.
        if (recMode == AdhocRecMode.CURRENT_SHOW) {
            val end = XmltvEpg.getNowAndNext(ch.epgChannelId).first?.stop?.takeIf { it > System.currentTimeMillis() }
            // If recMode changes during the delay, for example when S stops recording, this effect
            // is cancelled and does not stop the engine a second time.
            if (end != null) { delay(end - System.currentTimeMillis()); recEngine.stop(); recMode = null }
            else recMode = AdhocRecMode.ENDLESS   // keine EPG-Zeit → endlos
        }
    }
    // Beim Verlassen Aufnahme und Player aufräumen.
    DisposableEffect(Unit) { livePlayerRecordingEffect(recEngine, player) }

    // Content is layered in order: video panel, spinner, top bar, and the REC OSD effect.
    Box(modifier = Modifier.fillMaxSize().background(ComposeColor.Black)) {
        // Video-Panel: bis zum ersten Bild nur 1dp groß.
        SwingPanel(
            factory = { livePlayerSetup(player, canvas, onBack, inited, volumeState, osdBusy, ch, url, timeshift, timeshiftDir, videoReady) },
            // Das native Videofenster liegt über allem Compose-Inhalt: es lässt die Top-Bar frei und
            // ist, solange der Aufnahme-Dialog offen ist, wieder nur 1 dp groß.
            modifier = if (videoReady.value && !showRecDialog) Modifier.fillMaxSize().padding(top = 48.dp) else Modifier.size(1.dp)
        )

        // Ladeanzeige bis das erste Bild steht
        if (!videoReady.value) {
            // The spinner stays up until the first frame arrives, including when the player never
            // starts.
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
            // The top-bar back arrow calls the same onBack as Escape and the single click on the
            // canvas.
            Text(I18n.s("←"), color = accent, fontSize = 22.sp,
                modifier = Modifier.clickable(onClick = onBack).padding(end = 14.dp))
            Text(ch.name, color = textHi, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The weighted spacer pushes the bell and the pause button to the right edge.
            Spacer(Modifier.weight(1f))

            // Erinnerung an die folgende Sendung (Glocke an/aus)
            val naechste = remember { mutableStateOf<XmltvProgramme?>(null) }
            // Loads the next programme on the IO dispatcher; it runs again when the channel's
            // guide id changes or when a bell toggle bumps erinnerungTick.
            LaunchedEffect(ch.epgChannelId, erinnerungTick.value) {
                naechste.value = withContext(Dispatchers.IO) { loadNaechste(ch) }
            }
            naechste.value?.let { folge ->
                val erId = "epg:${ch.epgChannelId}:${folge.start}"
                // The id combines the guide channel and the programme start, so each upcoming
                // programme has its own reminder.
                val geplant = Erinnerungen.istGeplant(erId)
                // The bell reflects Erinnerungen at composition time; the tick bump after a toggle
                // forces a recomposition that reads it again.
                Text(if (geplant) "🔔" else "🔕", fontSize = 16.sp,
                    color = if (geplant) accent else textMid,
                    modifier = Modifier.clickable { livePlayerToggleErinnerung(erId, folge, ch, player, erinnerungTick) }
                        .padding(horizontal = 8.dp))
            }
            // The pause button runs the same logic as the space key, including the switch to the
            // archive stream.
            Text(if (paused) "▶" else "❚❚", fontSize = 18.sp, color = textHi,
                modifier = Modifier.clickable { livePlayerDoTogglePause(player, timeshift, ch, vm, pausedState, tsServerActive) }
                    .padding(horizontal = 10.dp))
        }
        // REC-Anzeige im OSD, solange eine Aufnahme läuft; sonst OSD ausblenden.
        LaunchedEffect(recMode) {
            // Runs on every recMode change: a mode shows the red REC marker top right, and null
            // calls hideOsd.
            if (recMode != null)
                player.showOsd("● REC  " + if (recMode == AdhocRecMode.CURRENT_SHOW) "Sendung" else "endlos", 0, MarqueePosition.TOP_RIGHT, Color.RED)
            else player.hideOsd()
        }
    }

    // Sofort-Aufnahme: Dauer wählen (bis Sendungsende / endlos).
    if (showRecDialog) {
        // Dismissing only closes the dialog. The confirm button records until the show ends, and
        // recMode is set only if the engine reports a start.
        AlertDialog(onDismissRequest = { showRecDialog = false },
            confirmButton = { TextButton(onClick = {
                showRecDialog = false
                recMode = if (startAdhocRecording(recEngine, vm, ch, AdhocRecMode.CURRENT_SHOW)) AdhocRecMode.CURRENT_SHOW else null
            }) { Text(I18n.s("Bis Sendungsende")) } },
            dismissButton = { Column(horizontalAlignment = Alignment.End) {
                // Endless recording runs until S is pressed or the screen is left.
                TextButton(onClick = {
                    showRecDialog = false
                    recMode = if (startAdhocRecording(recEngine, vm, ch, AdhocRecMode.ENDLESS)) AdhocRecMode.ENDLESS else null
                }) { Text(I18n.s("Endlos (bis Stopp)")) }
                // Cancel leaves recMode untouched, so R can open the dialog again.
                TextButton(onClick = { showRecDialog = false }) { Text(I18n.s("Abbrechen")) }
            } },
            title = { Text(I18n.s("Aufnahme starten")) },
            text = { Text(I18n.s("Dauer dieser Aufnahme:")) }, containerColor = card)
    }
}

/**
 * On-demand screen for movies and episodes: it resumes at a saved or forced position, polls
 * progress, saves resume points, and offers track, subtitle and aspect menus plus auto-advance.
 */
@Composable
fun VodPlayerScreen(vp: VodPlaying, vm: DesktopViewModel, onBack: () -> Unit) {
    // Engine choice as on the live screen: only "mpv" selects MpvPlayer.
    val player: VodPlayerApi = remember { if (AppSettings.engine() == "mpv") MpvPlayer() else VlcPlayer() }
    val canvas = remember { Canvas().also { it.setBackground(Color.BLACK) } }
    // Guards startPlayback so the hierarchy listener cannot start playback twice.
    val initedState = remember { mutableStateOf(false) }
    val videoReadyState = remember { mutableStateOf(false) }
    var videoReady by videoReadyState
    val pausedState = remember { mutableStateOf(false) }
    var paused by pausedState
    var positionMs by remember { mutableStateOf(0L) }
    var durationMs by remember { mutableStateOf(0L) }
    // Holds a CreditsWatcher only when a next episode exists; it is cleared on dispose.
    val watcherState = remember { mutableStateOf<CreditsWatcher?>(null) }
    var watcher by watcherState
    // true while the credits countdown runs; the B key or the end of the countdown sets it back to
    // false.
    val abspannLaeuftState = remember { mutableStateOf(false) }
    var abspannLaeuft by abspannLaeuftState

    // Auto-Weiter: während der Abspann-Phase 5 s warten, danach zur nächsten Folge.
    LaunchedEffect(abspannLaeuft) {
        // B clears abspannLaeuft, and since it is the effect key the running delay is cancelled
        // and no advance happens.
        if (!abspannLaeuft) return@LaunchedEffect
        player.showOsd(
            "⏭ " + I18n.s("Abspann erkannt — nächste Folge in 5 s") +
                "  (B = " + I18n.s("bleiben") + ")", 5000, MarqueePosition.TOP,
        )
        delay(5000L)
        // Reset before advancing, so the effect does not fire again when it is next set to true.
        abspannLaeuft = false
        // Marks the episode watched first, then runs vp.next; with no next the episode is only
        // marked.
        vm.markWatched(vp.streamId)
        vp.next?.invoke()
    }
    val volumeState = remember { mutableStateOf(100) }
    var volume by volumeState
    var brightness by remember { mutableStateOf(1.0f) }   // Helligkeit, 1.0 = normal
    // Stays empty until the retry effect below finds tracks.
    var tonspuren by remember { mutableStateOf(listOf<VodPlayerApi.Spur>()) }
    var untertitelspuren by remember { mutableStateOf(listOf<VodPlayerApi.Spur>()) }
    var tonMenu by remember { mutableStateOf(false) }
    var ccMenu by remember { mutableStateOf(false) }
    var bildMenu by remember { mutableStateOf(false) }
    // null means no explicit choice, which leaves the headphone icon unhighlighted.
    var aktiverTon by remember { mutableStateOf<Int?>(null) }
    var aktiverCc by remember { mutableStateOf<Int?>(null) }
    var bildmodus by remember { mutableStateOf(VodPlayerApi.Bildmodus.ORIGINAL) }
    // The credits watcher runs in this scope, so it is cancelled when the screen leaves
    // composition.
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    // Resume: eine explizit übergebene Startposition hat Vorrang vor dem gespeicherten Stand.
    val key = vp.key
    val forceStartPos = vp.forceStartPos
    // Computed again only when the key or forceStartPos changes. A non-null forceStartPos wins, so
    // a forced 0 starts from the beginning even when a position is saved.
    val startPos = remember(key, forceStartPos) { vp.forceStartPos ?: ResumeStore.position(vp.key) }

    // Esc führt zurück.
    EscapeToBack(onBack)
    // Arrow seeks refresh the title OSD before seeking.
    ArrowSeek(player) { showVodOsd(player, vp, pausedState) }

    // Installs the dispatcher that shows the OSD on any key and lets B cancel auto-advance.
    DisposableEffect(Unit) {
        createKeyDispatcherEffect(player, pausedState, vp, abspannLaeuftState)
    }

    // Sobald das Video bereit ist, das OSD einmal zeigen.
    LaunchedEffect(videoReady) { if (videoReady) showVodOsd(player, vp, pausedState) }

    // Audio/Untertitel ermitteln: erst wenn das Video bereit ist, höchstens 4 Versuche
    // im Abstand von 0,7 s, bis mindestens eine Spurliste vorliegt.
    LaunchedEffect(videoReady) {
        // Track lists are requested only after the first frame, since the player may not report
        // them earlier.
        if (!videoReady) return@LaunchedEffect
        // At most four polls 700 ms apart, giving up 2.8 s after the video is ready.
        repeat(4) {
            delay(700)
            val t = player.tonspuren()
            val u = player.untertitelspuren()
            if (t.isNotEmpty()) tonspuren = t
            if (u.isNotEmpty()) untertitelspuren = u
            // Stops at the first poll that returns either list; a list that was still empty at
            // that moment keeps its previous value.
            if (t.isNotEmpty() || u.isNotEmpty()) return@LaunchedEffect
        }
    }

    // The arrow keys here change the volume in steps of 5, while the canvas wheel uses steps of
    // 10.
    VolumeArrows(
        { volume += 5; player.setVolume(volume) },
        { volume -= 5; player.setVolume(volume) },
    )

    // Beim Verlassen: Position sichern und den Spieler freigeben.
    DisposableEffect(Unit) {
        // Saves the position and duration while the player is still alive, then drops the watcher
        // and releases the player.
        onDispose {
            ResumeStore.save(vp.key, player.currentPositionMs(), player.durationMs())
            // For series episodes the last watched episode and its position are also stored.
            vp.seriesId?.let { ResumeStore.saveSeriesLast(it, vp.streamId, player.currentPositionMs(), player.durationMs()) }
            watcher = null
            player.release()
        }
    }

    // Wiedergabezeit periodisch abfragen.
    LaunchedEffect(Unit) {
        // Polls every 500 ms; the loop ends when the effect is cancelled with the screen.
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
            delay(500)
        }
    }

    // Oben Titelleiste, unten Seekbar, seitlich Helligkeit und Lautstärke.
    Box(Modifier.fillMaxSize().background(ComposeColor.Black)) {
        // Video-Fläche; bis das Video bereit ist, nur 1 dp groß. Das native Videofenster liegt über
        // allem Compose-Inhalt, darum bleiben Kopfleiste, Zeitleiste und Seitenleisten frei, und
        // solange ein Menü offen ist, ist es wieder nur 1 dp groß.
        SwingPanel(factory = { setupCanvas(player, canvas, onBack, initedState, volumeState, vp, pausedState, scope, startPos, videoReadyState, vm, abspannLaeuftState, watcherState) },
            modifier = if (videoReady && !tonMenu && !ccMenu && !bildMenu) Modifier.fillMaxSize().padding(start = 44.dp, top = 48.dp, end = 44.dp, bottom = 76.dp) else Modifier.size(1.dp))
        // Ladeanzeige, bis das Video bereit ist.
        if (!videoReady) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Loading indicator, shown until videoReady is set.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = accent)
                Spacer(Modifier.height(14.dp))
                Text(I18n.s("Lade…"), color = textHi, fontSize = 15.sp)
            }
        }
        // Kopfleiste, halbtransparent.
        Row(Modifier.fillMaxWidth().background(ComposeColor(0xAA0B0E14)).padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // The back arrow in the header calls onBack, like Escape.
                Text(I18n.s("←"), color = accent, fontSize = 22.sp,
                    modifier = Modifier.clickable { onBack() }.padding(end = 14.dp))
                // Long titles are cut to one line with an ellipsis.
                Text(vp.title, color = textHi, fontSize = 16.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                // The spacer pushes the menu icons and the pause button to the right.
                Spacer(Modifier.weight(1f))
            // ── Audiospur ──
            if (tonspuren.size > 1) Box {
                // The audio menu appears only when there is a choice of more than one track.
                Text("🎧", color = if (aktiverTon != null) accent else textHi, fontSize = 16.sp,
                    modifier = Modifier.clickable { tonMenu = true }.padding(horizontal = 8.dp))
                // Choosing a track applies it, highlights the icon and closes the menu.
                DropdownMenu(expanded = tonMenu, onDismissRequest = { tonMenu = false }) {
                    tonspuren.forEach { s ->
                        DropdownMenuItem(text = { Text(s.name) }, onClick = {
                            player.waehleTonspur(s.id); aktiverTon = s.id; tonMenu = false
                        })
                    }
                }
            }
            // ── Untertitel (CC) ──
            if (untertitelspuren.isNotEmpty()) Box {
                // The CC menu appears with a single subtitle track, because it also offers "Aus".
                Text("CC", color = if (aktiverCc != null) accent else textHi, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { ccMenu = true }.padding(horizontal = 8.dp))
                DropdownMenu(expanded = ccMenu, onDismissRequest = { ccMenu = false }) {
                    // "Aus" passes -1 to the player and clears aktiverCc, so the CC label loses
                    // its highlight.
                    DropdownMenuItem(text = { Text("Aus") }, onClick = {
                        player.waehleUntertitel(-1); aktiverCc = null; ccMenu = false
                    })
                    untertitelspuren.forEach { s ->
                        DropdownMenuItem(text = { Text(s.name) }, onClick = {
                            player.waehleUntertitel(s.id); aktiverCc = s.id; ccMenu = false
                        })
                    }
                }
            }
            // ── Bildmodus (Seitenverhältnis) ──
            Box {
                // The aspect icon is highlighted whenever the mode is not ORIGINAL.
                Text("▭", color = if (bildmodus != VodPlayerApi.Bildmodus.ORIGINAL) accent else textHi, fontSize = 16.sp,
                    modifier = Modifier.clickable { bildMenu = true }.padding(horizontal = 8.dp))
                DropdownMenu(expanded = bildMenu, onDismissRequest = { bildMenu = false }) {
                    // Lists every Bildmodus constant by its enum name.
                    VodPlayerApi.Bildmodus.values().forEach { m ->
                        DropdownMenuItem(text = { Text(m.name) }, onClick = {
                            player.setzeBildmodus(m); bildmodus = m; bildMenu = false
                        })
                    }
                }
            }
            // Uses togglePause, which flips the state before pausing or resuming.
            Text(if (paused) "▶" else "❚❚", color = textHi, fontSize = 18.sp,
                modifier = Modifier.clickable { togglePause(player, pausedState) }.padding(horizontal = 10.dp))
        }
        // ── Kompakte Player-Steuerung: Timeline (Touch + ←/→) mit Zeiten. ──
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(ComposeColor(0xAA0B0E14))
                .padding(horizontal = 16.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            // Timeline als Slider; ohne bekannte Dauer nur ein leerer Balken.
            if (durationMs > 0) {
                // The value is capped at the duration so a position past the reported length stays
                // in range; each drag step seeks at once.
                Slider(
                    value = minOf(positionMs, durationMs).toFloat(),
                    onValueChange = { player.seekTo(it.toLong()) },
                    valueRange = 0f..durationMs.toFloat(),
                    colors = SliderDefaults.colors(thumbColor = accent, activeTrackColor = accent,
                        inactiveTrackColor = ComposeColor(0x33555555)),
                )
            } else {
                // Without a known duration, an empty 3 dp bar holds the space.
                LinearProgressIndicator(progress = { 0f }, modifier = Modifier.fillMaxWidth().height(3.dp), color = accent)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Elapsed time on the left and total time on the right, both through fmt.
                Text(fmt(positionMs), color = textMid, fontSize = 11.sp)
                Spacer(Modifier.weight(1f))
                Text(fmt(durationMs), color = textMid, fontSize = 11.sp)
            }
        }
        // ── Helligkeit (links) + Lautstärke (rechts) als seitliche Leisten, Kopf- und Fußleiste frei ──
        EdgeStrip("🔆 " + (brightness * 100).toInt() + "%", (brightness / 2f).coerceIn(0f, 1f),
            onIncrement = { brightness += 0.1f; player.setBrightness(brightness) },
            onDecrement = { brightness -= 0.1f; player.setBrightness(brightness) },
            modifier = Modifier.align(Alignment.CenterStart).fillMaxHeight().padding(top = 48.dp, bottom = 76.dp).width(44.dp))
        // The volume fill is volume / 100, so 80 fills 80 % of the track; the brightness strip
        // above uses brightness / 2, so the normal 1.0 fills half.
        EdgeStrip("🔊 " + volume + "%", volume / 100f,
            onIncrement = { volume += 5; player.setVolume(volume) },
            onDecrement = { volume -= 5; player.setVolume(volume) },
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(top = 48.dp, bottom = 76.dp).width(44.dp))
    }
}

/**
 * Live-screen getter and setter pairs wrap a single MutableState read or write, so non-composable
 * helpers can update screen state.
 */
private fun livePlayerBehindSec(behindSec: MutableState<Long>): Long = behindSec.value

private fun setLivePlayerBehindSec(behindSec: MutableState<Long>, value: Long) {
    behindSec.value = value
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
    // Resuming only clears the flag and calls resume; it does not switch back from the archive
    // stream.
    if (livePlayerPaused(paused)) {
        setLivePlayerPaused(paused, false); player.resume()
    } else {
        // With a local timeshift buffer a plain pause is enough, and the arrows then seek inside
        // that buffer.
        if (timeshift) {
            player.pause(); setLivePlayerPaused(paused, true); player.showOsd("\u23f8 Pause \u2014 \u25c0 \u25b6 spulen", 2000, MarqueePosition.BOTTOM, Color.WHITE)
        } else {
            // The archive switch happens only on the first pause of a channel with archive; later
            // pauses on the archive stream take the plain pause path below.
            if (ch.hasArchive() && !livePlayerTsServerActive(tsServerActive)) {
                // The archive URL starts from the current Unix time in seconds and spans the
                // channel's archive hours.
                val u = vm.timeshiftUrlFor(ch, System.currentTimeMillis()/1000, ch.archiveHours())
                // Plays the archive URL and pauses it at once, then flags tsServerActive so the
                // arrow keys count seconds behind live. Without a URL it falls back to a plain
                // pause.
                if (u != null) { setLivePlayerTsServerActive(tsServerActive, true); player.play(u, false, false, null, 0L); player.pause(); setLivePlayerPaused(paused, true); player.showOsd("\u23f8 Pause \u2014 zur\u00fcck mit \u25c0", 2000, MarqueePosition.BOTTOM, Color.WHITE) }
                else { player.pause(); setLivePlayerPaused(paused, true) }
            } else { player.pause(); setLivePlayerPaused(paused, true) }
        }
    }
}

/**
 * On the archive stream behindSec moves opposite to the seek and never goes below 0. From 0, Left
 * gives 10 and shows "-00:10", 75 shows "-01:15", and reaching 0 shows "LIVE". Otherwise a plain
 * seek shows, for example, "10s".
 */
internal fun livePlayerSeekTs(player: VodPlayerApi,tsServerActive: MutableState<Boolean>,behindSec: MutableState<Long>, deltaSec: Long) {
    if (livePlayerTsServerActive(tsServerActive)) {
        // seekBy always moves the full delta, even when behindSec was floored at 0.
        setLivePlayerBehindSec(behindSec, (livePlayerBehindSec(behindSec)-deltaSec).coerceAtLeast(0L)); player.seekBy(deltaSec*1000)
        if(livePlayerBehindSec(behindSec)==0L) player.showOsd("\u25cf LIVE", 1800, MarqueePosition.BOTTOM, Color.WHITE)
        else { val m=livePlayerBehindSec(behindSec)/60;val s=livePlayerBehindSec(behindSec)%60; player.showOsd("\u23ea -%02d:%02d".format(m,s), 1800, MarqueePosition.BOTTOM, Color.WHITE) }
    } else { player.seekBy(deltaSec*1000); val sign=if(deltaSec<0)"\u23ea " else "\u23e9 "; player.showOsd("$sign${Math.abs(deltaSec)}s", 1500, MarqueePosition.BOTTOM, Color.WHITE) }
}

/**
 * The manager is fetched once and reused for the removal of the same dispatcher.
 */
private fun DisposableEffectScope.livePlayerLiveTvEffect(liveTvDispatcher: KeyEventDispatcher): DisposableEffectResult {
    val kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager(); kfm.addKeyEventDispatcher(liveTvDispatcher)
    return onDispose { kfm.removeKeyEventDispatcher(liveTvDispatcher) }
}

/**
 * On dispose the recording engine is released before the player is stopped and released.
 */
private fun DisposableEffectScope.livePlayerRecordingEffect(recEngine: RecordingEngine, player: VodPlayerApi): DisposableEffectResult =
    onDispose { recEngine.release(); player.stop(); player.release() }

/**
 * Raises the volume by 10 up to 100, applies it to the player and shows it for 1.2 s; 95 becomes
 * 100.
 */
private fun livePlayerVolumeUp(player: VodPlayerApi, volume: MutableState<Int>) {
    setLivePlayerVolume(volume, (livePlayerVolume(volume)+10).coerceAtMost(100)); player.setVolume(livePlayerVolume(volume)); player.showOsd("Lautst\u00e4rke  ${livePlayerVolume(volume)}%", 1200, MarqueePosition.BOTTOM, Color.WHITE)
}

/**
 * Lowers the volume by 10 down to 0; 5 becomes 0.
 */
private fun livePlayerVolumeDown(player: VodPlayerApi, volume: MutableState<Int>) {
    setLivePlayerVolume(volume, (livePlayerVolume(volume)-10).coerceAtLeast(0)); player.setVolume(livePlayerVolume(volume)); player.showOsd("Lautst\u00e4rke  ${livePlayerVolume(volume)}%", 1200, MarqueePosition.BOTTOM, Color.WHITE)
}

/**
 * If init fails, nothing is played and videoReady stays false, so the spinner remains.
 */
private fun livePlayerStartVideo(player: VodPlayerApi, canvas: Canvas, url: String, timeshift: Boolean, timeshiftDir: String, videoReady: MutableState<Boolean>) {
    if (!player.init()) return
    canvas.background = Color.BLACK
    // The callback is set before play, so the first frame cannot arrive before anyone listens for
    // it.
    player.onVideoOutput = { setLivePlayerVideoReady(videoReady,true) }
    player.play(url, false, timeshift, timeshiftDir)
}

/**
 * Starts playback on the first hierarchy event after the canvas becomes displayable; the inited
 * check makes later events do nothing.
 */
private fun livePlayerOnHierarchy(canvas: Canvas, start: () -> Unit, inited: MutableState<Boolean>, e: HierarchyEvent) {
    if(!livePlayerInited(inited)&&canvas.isDisplayable) {
        setLivePlayerInited(inited, true)
        start()
    }
}

/**
 * Runs as the SwingPanel factory. The canvas and mouse controls are wired only while not inited,
 * and the same canvas is returned each time.
 */
private fun livePlayerSetup(player: VodPlayerApi, canvas: Canvas, onBack: () -> Unit, inited: MutableState<Boolean>, volume: MutableState<Int>, osdBusy: AtomicBoolean, ch: LiveStream, url: String, timeshift: Boolean, timeshiftDir: String, videoReady: MutableState<Boolean>): Canvas {
    if (!livePlayerInited(inited)) {
        player.videoCanvas = canvas
        attachMouseControls(canvas, onBack=onBack, onVolumeUp={livePlayerVolumeUp(player, volume)}, onVolumeDown={livePlayerVolumeDown(player, volume)}, onMouseMove={livePlayerShowOsdNow(osdBusy, ch, player)})
        val start: () -> Unit = {livePlayerStartVideo(player, canvas, url, timeshift, timeshiftDir, videoReady)}
        // inited is set before start, so a hierarchy event during start cannot start playback a
        // second time.
        if (canvas.isDisplayable) {
            setLivePlayerInited(inited, true)
            start()
        } else canvas.addHierarchyListener { livePlayerOnHierarchy(canvas, start, inited, it) }
    }
    return canvas
}

/**
 * Getter and setter for the next-programme state.
 */
private fun livePlayerNaechste(naechste: MutableState<XmltvProgramme?>): XmltvProgramme? = naechste.value

private fun setLivePlayerNaechste(naechste: MutableState<XmltvProgramme?>, programme: XmltvProgramme?) {
    naechste.value = programme
}

/**
 * Toggles the reminder, bumps the tick so the header reloads and redraws the bell, then reads the
 * new state to choose the OSD text.
 */
private fun livePlayerToggleErinnerung(erId: String, folge: XmltvProgramme, ch: LiveStream, player: VodPlayerApi, erinnerungTick: MutableState<Int>) {
    Erinnerungen.umschalten(erId, folge.title, ch.name, folge.start)
    setLivePlayerErinnerungTick(erinnerungTick, livePlayerErinnerungTick(erinnerungTick) + 1)
    player.showOsd(
        if (Erinnerungen.istGeplant(erId)) "🔔 Erinnerung: ${folge.title} (${Erinnerungen.VORLAUF_MINUTEN} Min vorher)"
        else "Erinnerung gelöscht",
        4000, MarqueePosition.TOP
    )
}

/**
 * VOD-screen getter and setter pairs, each reading or writing one MutableState.
 */
private fun vodPlayerInited(inited: MutableState<Boolean>): Boolean = inited.value

private fun setVodPlayerInited(inited: MutableState<Boolean>, value: Boolean) {
    inited.value = value
}

private fun vodPlayerVideoReady(videoReady: MutableState<Boolean>): Boolean = videoReady.value

private fun setVodPlayerVideoReady(videoReady: MutableState<Boolean>, value: Boolean) {
    videoReady.value = value
}

/**
 * Internal so code outside this file can read the same pause state.
 */
internal fun vodPlayerPaused(paused: MutableState<Boolean>): Boolean = paused.value

internal fun setVodPlayerPaused(paused: MutableState<Boolean>, value: Boolean) {
    paused.value = value
}

private fun vodPlayerPositionMs(positionMs: MutableState<Long>): Long = positionMs.value

private fun setVodPlayerPositionMs(positionMs: MutableState<Long>, value: Long) {
    positionMs.value = value
}

private fun vodPlayerDurationMs(durationMs: MutableState<Long>): Long = durationMs.value

private fun setVodPlayerDurationMs(durationMs: MutableState<Long>, value: Long) {
    durationMs.value = value
}

/**
 * Internal read access to the current credits watcher, if any.
 */
internal fun vodPlayerWatcher(watcher: MutableState<CreditsWatcher?>): CreditsWatcher? = watcher.value

private fun setVodPlayerWatcher(watcher: MutableState<CreditsWatcher?>, value: CreditsWatcher?) {
    watcher.value = value
}

private fun vodPlayerAbspannLaeuft(abspannLaeuft: MutableState<Boolean>): Boolean = abspannLaeuft.value

private fun setVodPlayerAbspannLaeuft(abspannLaeuft: MutableState<Boolean>, value: Boolean) {
    abspannLaeuft.value = value
}

private fun vodPlayerVolume(volume: MutableState<Int>): Int = volume.value

private fun setVodPlayerVolume(volume: MutableState<Int>, value: Int) {
    volume.value = value
}

private fun vodPlayerBrightness(brightness: MutableState<Float>): Float = brightness.value

private fun setVodPlayerBrightness(brightness: MutableState<Float>, value: Float) {
    brightness.value = value
}

/**
 * Track-list accessors wrap the same kind of MutableState as the others.
 */
private fun vodPlayerTonspuren(tonspuren: MutableState<List<VodPlayerApi.Spur>>): List<VodPlayerApi.Spur> = tonspuren.value

private fun setVodPlayerTonspuren(tonspuren: MutableState<List<VodPlayerApi.Spur>>, list: List<VodPlayerApi.Spur>) {
    tonspuren.value = list
}

private fun vodPlayerUntertitelspuren(untertitelspuren: MutableState<List<VodPlayerApi.Spur>>): List<VodPlayerApi.Spur> = untertitelspuren.value

/**
 * Shows the on-screen display of a movie/series: play/pause icon, title
 * and remaining time.
 */
internal fun showVodOsd(player: VodPlayerApi, vp: VodPlaying, paused: MutableState<Boolean>) {
    // The remaining time is the duration minus the position, floored at 0: a duration of 3,600,000
    // ms at position 1,200,000 ms shows "noch 40:00".
    val dur  = player.durationMs()
    val rest = if (dur > 0L) (dur - player.currentPositionMs()).coerceAtLeast(0L) else 0L
    val icon = if (paused.value) "⏸" else "▶"
    // Without a known duration the remaining-time text is left out.
    val restTxt = if (dur > 0L) "  ·  noch ${fmt(rest)}" else ""
    // The OSD stays for 5 s at the top; each new call replaces it.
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
    abspannLaeuft: MutableState<Boolean>,
): DisposableEffectResult {
    // Any key press shows the OSD again, and B also clears abspannLaeuft, which cancels the
    // auto-advance countdown.
    val dispatcher = object : KeyEventDispatcher {
        override fun dispatchKeyEvent(e: KeyEvent): Boolean {
            if (e.id == KeyEvent.KEY_PRESSED) showVodOsd(player, vp, paused)
            // B während der Abspann-Ansage: bleiben statt zur nächsten Folge.
            if (e.id == KeyEvent.KEY_PRESSED && e.keyCode == KeyEvent.VK_B) abspannLaeuft.value = false
            // Always returns false, so every key still reaches other dispatchers and the focused
            // component.
            return false
        }
    }
    // The manager is looked up once, so the same instance removes the dispatcher.
    val manager    = KeyboardFocusManager.getCurrentKeyboardFocusManager()
    manager.addKeyEventDispatcher(dispatcher)
    return onDispose {
        manager.removeKeyEventDispatcher(dispatcher)
    }
}

/** Raises the volume by 10, up to 100. */
private fun raiseVolume(player: VodPlayerApi, volume: MutableState<Int>) {
    // 95 becomes 100; the player always receives the clamped value.
    volume.value = (volume.value + 10).coerceAtMost(100)
    player.setVolume(volume.value)
}

/** Lowers the volume by 10, down to 0. */
private fun lowerVolume(player: VodPlayerApi, volume: MutableState<Int>) {
    // 5 becomes 0; the state is written before the player is told.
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
    // The player is stopped after the watcher, so the watcher no longer polls the player when it
    // stops.
    player.stop()
}

/** Raises the volume by 10 from the canvas mouse controls. */
private fun raiseVolumeOnCanvas(player: VodPlayerApi, volume: MutableState<Int>) {
    // Same clamped step of 10 up to 100, named for use by the canvas controls.
    volume.value = (volume.value + 10).coerceAtMost(100)
    player.setVolume(volume.value)
}

/** Lowers the volume by 10 from the canvas mouse controls. */
private fun lowerVolumeOnCanvas(player: VodPlayerApi, volume: MutableState<Int>) {
    // Same clamped step of 10 down to 0.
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
    // Set before init, so a failed init is never retried and a repeated hierarchy event returns
    // early.
    inited.value = true

    // If init returns false, the screen stays on the loading indicator.
    if (player.init()) {
        // Display only after the first video frame is rendered (no black flicker at the start).
        if (player is VlcPlayer) {
            // VLC marks ready on its first frame; other backends are marked ready as soon as init
            // succeeds.
            player.onVideoOutput = { videoReady.value = true }
        } else {
            videoReady.value = true
        }
        // Auto-advance at the natural end: mark as watched, then play the next program.
        val advance: () -> Unit = {
            vm.markWatched(vp.streamId)
            vp.next?.invoke()
        }
        // At the natural end the episode is marked watched and the next one runs, whether or not
        // credits were detected.
        player.onVodEnded = { advance() }

        // Watcher: only when vp.next != null (= a following program exists).
        if (vp.next != null) {
            // The callback only sets abspannLaeuft; the 5 s countdown and the advance happen in
            // the screen's effect.
            val w = CreditsWatcher(player) { abspannLaeuft.value = true }
            watcher.value = w
            // Die Einzelbilder holt der Watcher blockierend, darum nicht auf dem UI-Thread.
            scope.launch(Dispatchers.IO) { w.run() }
        }

        // Starts at startPos, which is in milliseconds like the other positions.
        player.play(vp.url, isVod = true, startPosMs = startPos)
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
    // Only the first factory call wires the canvas; startPlayback sets inited later, not here.
    if (!inited.value) {
        player.videoCanvas = canvas
        // Mouse controls on the canvas; every mouse movement shows the OSD.
        attachMouseControls(
            canvas       = canvas,
            onBack       = onBack,
            onVolumeUp   = { raiseVolumeOnCanvas(player, volume) },
            onVolumeDown = { lowerVolumeOnCanvas(player, volume) },
            onMouseMove  = { showVodOsd(player, vp, paused) },
        )
        // Starting is deferred into a lambda so the displayable check or the listener can call it.
        val doStart: () -> Unit = {
            startPlayback(player, vp, scope, startPos, inited, videoReady, vm, abspannLaeuft, watcher)
        }
        // If the canvas is already displayable, playback starts at once.
        if (canvas.isDisplayable) {
            doStart()
        } else {
            // The listener stays registered; later hierarchy events call doStart again, but
            // startPlayback returns early once inited is set.
            canvas.addHierarchyListener {
                if (canvas.isDisplayable) doStart()
            }
        }
    }
    return canvas
}

/** Stops or starts the playback depending on the current pause state. */
private fun togglePause(player: VodPlayerApi, paused: MutableState<Boolean>) {
    // The state is flipped first, and the new value decides pause or resume.
    paused.value = !paused.value
    if (paused.value) player.pause() else player.resume()
}

/** Jumps to [position] ms in the currently playing media file. */
private fun seekPlayer(player: VodPlayerApi, position: Float) {
    // The float position in ms is truncated toward zero by toLong.
    player.seekTo(position.toLong())
}

/** Increases the brightness by 0.1, up to 2.0. */
private fun raiseBrightness(player: VodPlayerApi, brightness: MutableState<Float>) {
    // Kept within 0.0 to 2.0 in steps of 0.1; 1.95 becomes 2.0.
    brightness.value = (brightness.value + 0.1f).coerceAtMost(2.0f)
    player.setBrightness(brightness.value)
}

/** Decreases the brightness by 0.1, down to 0.0. */
private fun lowerBrightness(player: VodPlayerApi, brightness: MutableState<Float>) {
    // Never below 0.0; 0.05 becomes 0.0.
    brightness.value = (brightness.value - 0.1f).coerceAtLeast(0.0f)
    player.setBrightness(brightness.value)
}

/** Increases the volume by 10 from the control panel. */
private fun raiseVolumeFromPanel(player: VodPlayerApi, volume: MutableState<Int>) {
    // Same clamped step of 10 up to 100, for the control panel.
    volume.value = (volume.value + 10).coerceAtMost(100)
    player.setVolume(volume.value)
}

/** Decreases the volume by 10 from the control panel. */
private fun lowerVolumeFromPanel(player: VodPlayerApi, volume: MutableState<Int>) {
    // Same clamped step of 10 down to 0, for the control panel.
    volume.value = (volume.value - 10).coerceAtLeast(0)
    player.setVolume(volume.value)
}

/**
 * Accessors used by livePlayerDoTogglePause and livePlayerSeekTs to read and write the live
 * screen's states.
 */
private fun livePlayerPaused(paused: MutableState<Boolean>): Boolean = paused.value

private fun setLivePlayerPaused(paused: MutableState<Boolean>, value: Boolean) {
    paused.value = value
}

private fun livePlayerTsServerActive(tsServerActive: MutableState<Boolean>): Boolean = tsServerActive.value

private fun setLivePlayerTsServerActive(tsServerActive: MutableState<Boolean>, value: Boolean) {
    tsServerActive.value = value
}

private fun livePlayerVolume(volume: MutableState<Int>): Int = volume.value

private fun setLivePlayerVolume(volume: MutableState<Int>, value: Int) {
    volume.value = value
}

private fun livePlayerInited(inited: MutableState<Boolean>): Boolean = inited.value

private fun setLivePlayerInited(inited: MutableState<Boolean>, value: Boolean) {
    inited.value = value
}

private fun setLivePlayerVideoReady(videoReady: MutableState<Boolean>, value: Boolean) {
    videoReady.value = value
}

private fun livePlayerErinnerungTick(erinnerungTick: MutableState<Int>): Int = erinnerungTick.value

private fun setLivePlayerErinnerungTick(erinnerungTick: MutableState<Int>, value: Int) {
    erinnerungTick.value = value
}

/** Die nächste Sendung des Kanals laut Guide, sonst null. */
private fun loadNaechste(ch: LiveStream): XmltvProgramme? = XmltvEpg.getNowAndNext(ch.epgChannelId).second

/** Millisekunden als Zeit, "m:ss" oder ab einer Stunde "h:mm:ss". */
internal fun fmt(ms: Long): String {
    // Negative input counts as 0 and milliseconds are cut to whole seconds: 59,999 ms gives
    // "0:59".
    val s = ms.coerceAtLeast(0L) / 1000
    // From one hour on, hours are added: 3,725,000 ms is 3,725 s, which gives "1:02:05".
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/**
 * Kanal-OSD-Karte: Name, laufende Sendung mit Fortschrittsbalken und die folgende Sendung.
 * Solange eine Karte aufgebaut wird ([osdBusy]), kommt keine zweite dazu.
 */
internal fun livePlayerShowOsdNow(osdBusy: AtomicBoolean, ch: LiveStream, player: VodPlayerApi) {
    // compareAndSet lets only one caller in; a caller arriving while a card is being built returns
    // without showing one.
    if (!osdBusy.compareAndSet(false, true)) return
    // The finally block frees the flag even if a guide lookup or showCard throws.
    try {
        val (jetzt, danach) = XmltvEpg.getNowAndNext(ch.epgChannelId)
        val now = System.currentTimeMillis()
        // The progress is the elapsed fraction of the current programme: 15 minutes into a
        // 60-minute programme gives 0.25. It is null when there is no programme or when stop is
        // not after start, and it is not clamped to 0..1.
        val bar = jetzt?.takeIf { it.stop > it.start }?.let { (now - it.start).toFloat() / (it.stop - it.start) }
        // Without a current programme the second line is an empty string; without a next programme
        // the third line is null.
        player.showCard(VlcPlayer.OsdCard(ch.name, jetzt?.let { "${XmltvEpg.hhmm(it.start)}  ${it.title}" } ?: "",
            danach?.let { "${I18n.s("Danach")}: ${XmltvEpg.hhmm(it.start)}  ${it.title}" }, bar))
    } finally { osdBusy.set(false) }
}

/** Ein MutableState, der über Getter und Setter auf einen Compose-Zustand durchgreift. */
private fun <T> lambdaState(get: () -> T, set: (T) -> Unit) = object : MutableState<T> {
    // value reads and writes go straight through the given lambdas, so this object holds no value
    // of its own.
    override var value: T
        get() = get()
        set(v) = set(v)
    // component1 and component2 allow destructuring into a value and a setter, like a regular
    // MutableState.
    override fun component1(): T = value
    override fun component2(): (T) -> Unit = set
}

/**
 * Tasten im Live-Player: Leertaste Pause (Timeshift/Catch-up), ←/→ 10 s spulen, ↑/↓ Lautstärke,
 * Bild↑/Bild↓ Helligkeit, R öffnet den Aufnahme-Dialog, S stoppt die laufende Aufnahme.
 */
internal class LiveTvDispatcher(
    private val player: VodPlayerApi,
    private val timeshift: Boolean,
    private val recEngine: RecordingEngine,
    getVolume: () -> Int, setVolume: (Int) -> Unit,
    private val tsServerActive: MutableState<Boolean>,
    private val behindSec: MutableState<Long>,
    private val getBrightness: () -> Float, private val setBrightness: (Float) -> Unit,
    private val ch: LiveStream,
    private val vm: DesktopViewModel,
    getPaused: () -> Boolean, setPaused: (Boolean) -> Unit,
    private val getShowRecDialog: () -> Boolean, private val setShowRecDialog: (Boolean) -> Unit,
    private val getRecMode: () -> AdhocRecMode?, private val setRecMode: (AdhocRecMode?) -> Unit,
) : KeyEventDispatcher {
    /**
     * Wraps the volume getter and setter so livePlayerVolumeUp and livePlayerVolumeDown can use
     * the MutableState they expect.
     */
    private val volume = lambdaState(getVolume, setVolume)
    /**
     * Pause state wrapped the same way for livePlayerDoTogglePause.
     */
    private val paused = lambdaState(getPaused, setPaused)

    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        // Only key presses are handled; releases and typed events pass through.
        if (e.id != KeyEvent.KEY_PRESSED) return false
        when (e.keyCode) {
            // Space runs the same logic as the pause button in the top bar.
            KeyEvent.VK_SPACE -> livePlayerDoTogglePause(player, timeshift, ch, vm, paused, tsServerActive)
            // Left and Right move 10 s, tracked as time behind live while on the archive stream.
            KeyEvent.VK_LEFT -> livePlayerSeekTs(player, tsServerActive, behindSec, -10)
            KeyEvent.VK_RIGHT -> livePlayerSeekTs(player, tsServerActive, behindSec, 10)
            KeyEvent.VK_UP -> livePlayerVolumeUp(player, volume)
            KeyEvent.VK_DOWN -> livePlayerVolumeDown(player, volume)
            // Page Up and Page Down change brightness by 0.1 within 0 to 2; 1.95 plus 0.1 gives
            // 2.0.
            KeyEvent.VK_PAGE_UP, KeyEvent.VK_PAGE_DOWN -> {
                val b = (getBrightness() + if (e.keyCode == KeyEvent.VK_PAGE_UP) 0.1f else -0.1f).coerceIn(0f, 2f)
                setBrightness(b); player.setBrightness(b)
            }
            // R opens the dialog only when no recording is running and the dialog is not already
            // open.
            KeyEvent.VK_R -> if (getRecMode() == null && !getShowRecDialog()) setShowRecDialog(true)
            // S does something only while recording; clearing recMode also cancels the end-of-show
            // wait and hides the REC marker.
            KeyEvent.VK_S -> if (getRecMode() != null) { recEngine.stop(); setRecMode(null) }
            else -> return false
        }
        // Handled keys are consumed; unhandled keys return false in the branch above and continue
        // to other dispatchers.
        return true
    }
}
