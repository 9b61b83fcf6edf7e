package com.galrolin.iptv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent
import javax.swing.SwingUtilities

val isWindowsOS: Boolean = System.getProperty("os.name").lowercase().contains("win")

@Composable
private fun EscapeToBack(onBack: () -> Unit) {
    // The dispatcher is created once, so it reads onBack through this state to always call the
    // latest lambda without re-registering.
    val currentOnBack by rememberUpdatedState(onBack)
    val dispatcher = remember {
        object : KeyEventDispatcher {
            override fun dispatchKeyEvent(e: KeyEvent): Boolean {
                if (e.id == KeyEvent.KEY_PRESSED && e.keyCode == KeyEvent.VK_ESCAPE) {
                    currentOnBack()
                    // Consuming the press keeps Escape away from the focused component.
                    return true
                }
                return false
            }
        }
    }
    DisposableEffect(Unit) {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispatcher)
        // The dispatcher is registered globally on the focus manager, so it must be removed here
        // or it keeps reacting after this leaves composition.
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
    if (onMouseMove != null) {
        val lastTs = java.util.concurrent.atomic.AtomicLong(0)
        canvas.addMouseMotionListener(object : java.awt.event.MouseMotionAdapter() {
            override fun mouseMoved(e: java.awt.event.MouseEvent) {
                val now = System.currentTimeMillis()
                // lastTs starts at 0, so the first move always passes; moves at 0, 100 and 160 ms
                // fire only at 0 and 160.
                if (now - lastTs.get() < 150L) return
                lastTs.set(now)
                PlayerLog.mark("mouseMoved (OSD)")
                onMouseMove()
                PlayerLog.done("mouseMoved")
            }
        })
    }
    canvas.addMouseListener(object : java.awt.event.MouseAdapter() {
        // Roh-Logs direkt auf AWT-Ebene, zur Diagnose der ankommenden Press-/Release-Events.
        override fun mousePressed(e: java.awt.event.MouseEvent) {
            PlayerLog.log("mousePressed btn=${e.button} count=${e.clickCount} x=${e.x} y=${e.y}")
        }
        override fun mouseReleased(e: java.awt.event.MouseEvent) {
            PlayerLog.log("mouseReleased btn=${e.button} count=${e.clickCount} x=${e.x} y=${e.y}")
        }
        override fun mouseClicked(e: java.awt.event.MouseEvent) {
            PlayerLog.mark("mouseClicked btn=${e.button} count=${e.clickCount}")
            // Nur linke Taste hat Fenster-Aktionen (Vollbild/Zurück). Middle/Right bleiben ohne Bindung.
            if (e.button != java.awt.event.MouseEvent.BUTTON1) return
            // A triple click also has clickCount >= 2, so it toggles fullscreen a second time.
            if (e.clickCount >= 2) {
                // Double-Click → Vollbild. Laufenden Einzelklick-Timer stornieren, damit kein "Zurück" folgt.
                clickTimer?.stop()
                PlayerLog.log("Doppelklick -> Vollbild toggle")
                SwingUtilities.invokeLater { FullscreenController.toggle() }
            } else {
                // Einen noch laufenden Timer eines vorherigen Klicks stoppen.
                clickTimer?.stop()
                // 250 ms Verzögerung: wartet kurz, ob ein zweiter Klick (Doppelklick) folgt → dann nichts.
                val t = javax.swing.Timer(250) {
                    PlayerLog.log("Einzelklick-Timer feuert -> onBack")
                    SwingUtilities.invokeLater { onBack() }
                }
                // Without this, the timer would call onBack again every 250 ms.
                t.isRepeats = false
                t.start()
                clickTimer = t
            }
        }
    })
    canvas.addMouseWheelListener { e ->
        // mark VOR dem Einreihen der Aktionen, done danach.
        val clicks = e.wheelRotation
        PlayerLog.mark("wheel $clicks")
        // A negative rotation raises the volume and a positive one lowers it, one queued step per
        // notch, so -3 gives three onVolumeUp calls; 0 does nothing.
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
        object : KeyEventDispatcher {
            override fun dispatchKeyEvent(e: KeyEvent): Boolean {
                if (e.id != KeyEvent.KEY_PRESSED) return false
                val seek = when (e.keyCode) {
                    KeyEvent.VK_RIGHT -> 10_000L
                    KeyEvent.VK_LEFT -> -10_000L
                    else -> return false
                }
                PlayerLog.mark("arrowSeek key=${e.keyCode} seek=$seek")
                // onSeek runs before the seek is issued.
                onSeek?.invoke()
                player.seekBy(seek)
                // Left and right are consumed here, so focused components never see them; a held
                // key repeats KEY_PRESSED and keeps seeking.
                return true
            }
        }
    }
    DisposableEffect(Unit) {
        val kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager()
        kfm.addKeyEventDispatcher(dispatcher)
        onDispose { kfm.removeKeyEventDispatcher(dispatcher) }
    }
}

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
                // Returning true stops further dispatch, so R and S never reach a focused
                // component, text fields included, while this is composed.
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
    // Returns false without touching the engine when the channel has no stream URL.
    val url = vm.streamUrlFor(ch) ?: return false
    val dir = java.io.File(AppSettings.recordingsDir())
    // The timestamp only goes down to the second, so two starts for the same channel within one
    // second produce the same file name.
    val ts = java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.getDefault()).format(java.util.Date())
    // Every character outside A–Z, a–z, 0–9, '.', '_' and '-' becomes '_', including non-ASCII
    // letters, so "News HD/1" gives "News_HD_1".
    val safeName = ch.name.replace(Regex("[^A-Za-z0-9._-]"), "_")
    val file = java.io.File(dir, "${safeName}_$ts.ts")
    return engine.start(url, file)
}

/** Pfeil-hoch/-runter = Lautstärke im Player-Fenster. */
@Composable
private fun VolumeArrows(onUp: () -> Unit, onDown: () -> Unit) {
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
