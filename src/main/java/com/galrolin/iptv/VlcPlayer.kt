/*
 * Plays live streams and VOD through an embedded libVLC player (vlcj) that renders into an AWT
 * Canvas, behind the VodPlayerApi interface. init loads libVLC, using a system install on Linux
 * when one is found and otherwise the bundled ZIP that the companion's ensureLibVlc extracts. It
 * then builds the factory and player and wires VLC events to the playing flag, the deferred start
 * seek and the callbacks; most other calls do nothing until init has created the player. play,
 * pause, resume and stop share currentUrl, currentIsVod, pausedPosMs and pendingSeekMs. The
 * volatile playerReleased flag tells background threads and timers to leave the player alone after
 * stop or release. OSD cards are first rendered to a PNG and shown through VLC's logo filter; if
 * that fails, an OsdCardPanel in a JWindow over the canvas is used, and on Windows user32 calls
 * make VLC's child windows click-through.
 */
package com.galrolin.iptv

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.platform.win32.Kernel32
import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Canvas
import java.awt.Color
import java.awt.Container
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GraphicsDevice
import java.awt.GraphicsEnvironment
import java.awt.RenderingHints
import java.awt.Window
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.ComponentListener
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipInputStream
import javax.imageio.ImageIO
import javax.swing.JComponent
import javax.swing.JWindow
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import uk.co.caprica.vlcj.factory.MediaPlayerFactory
import uk.co.caprica.vlcj.player.base.DeinterlaceMode
import uk.co.caprica.vlcj.player.base.LogoPosition
import uk.co.caprica.vlcj.player.base.MarqueePosition
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer

/**
 * Player-Backend auf Basis von libVLC (vlcj):
 *   - Video wird in ein AWT-Canvas gerendert
 *   - Pause/Resume mit Positionsprüfung, Timeshift, Startposition
 *   - Spur-Auswahl, Bild-Modus, OSD-Karte mit Sendelogo
 *
 * Unter Linux wird eine installierte libVLC bevorzugt, sonst wird die mitgelieferte
 * libVLC aus den Ressourcen entpackt und über JNA geladen.
 */
class VlcPlayer : VodPlayerApi {
    /**
     * Owned together with mediaPlayer: init assigns both only at its very end, and release frees
     * both and sets them back to null.
     */
    private var factory: MediaPlayerFactory? = null
    /**
     * Null until init succeeds and again after release, so a later init builds a fresh player
     * instead of returning early.
     */
    private var mediaPlayer: EmbeddedMediaPlayer? = null
    /** Gesetzt nach stop/release; Hintergrund-Threads und Timer greifen dann nicht mehr auf den Player zu. */
    @Volatile
    private var playerReleased = false
    /** Hintergrund-Thread, der [stop] ausführt — release() wartet per join() darauf. */
    @Volatile
    private var stopThread: Thread? = null
    /**
     * Written from VLC event threads and from the stop thread while callers read it, hence
     * volatile.
     */
    @Volatile var playing = false; private set
    /**
     * Must be set before init, because init binds the video surface to it; positionOsd,
     * ensureOsdWindow and the click-through code also read it.
     */
    override var videoCanvas: Canvas? = null   // das AWT-Canvas, in das das Video gerendert wird
    /**
     * Fired only from the finished event and only while currentIsVod is true, so the end of a live
     * stream never calls it.
     */
    override var onVodEnded: (() -> Unit)? = null
    /** Wird aufgerufen, sobald VLC eine Videoausgabe hat. */
    override var onVideoOutput: (() -> Unit)? = null

    // Zustand der aktuellen Wiedergabe.
    private var currentUrl: String? = null
    /**
     * Decides whether the finished event fires onVodEnded and whether resume runs its
     * lost-position check.
     */
    private var currentIsVod = false
    /**
     * Captured by pause and read by resume; it keeps the last paused value until the next pause.
     */
    private var pausedPosMs = 0L
    /**
     * Start position of the current play call; the first playing event resets it to 0, so the
     * catch-up seek is tried at most once per play.
     */
    private var pendingSeekMs = 0L

    private var osdPlaceTimer: javax.swing.Timer? = null   // wiederholt die Positionierung, bis das Canvas sichtbar ist
    private var osdPlaceAttempts = 0                 // Anzahl Positionierversuche (max. 20)
    /** PNG-Karten, die VLC per Logo-Filter über das Video legt. */
    private var osdOverlayDir: File? = null
    /**
     * Incremented for every rendered PNG; its value modulo 2 picks one of two file names in turn.
     */
    private var osdOverlaySeq = 0
    /**
     * Single-shot timer that switches the logo overlay off; each new timeout stops the old timer
     * first, so only the latest card's timeout applies.
     */
    private var osdOverlayTimer: javax.swing.Timer? = null
    /**
     * Compared with data-class equality, so a new OsdCard with the same field values counts as the
     * card already shown.
     */
    private var lastShownCard: OsdCard? = null   // identische Karte wird nicht neu gerendert
    private var osdOverlayLive = false   // Overlay liegt tatsächlich auf dem Video
    /**
     * Last placement text that was logged; positionOsd logs only when this text changes, so
     * repeated move and resize events do not flood the log.
     */
    private var lastPlaceLog: String? = null
    /**
     * Lets ensureOsdWindow register the canvas listener at most once.
     */
    private var osdCanvasListener: ComponentListener? = null
    /** Standard-Logo für die OSD-Karte, falls die Karte keines mitbringt. */
    private var logoPath: String? = null
    /**
     * Path and trimmed image of a one-entry cache. A null result is cached too, so an unreadable
     * path is not read again until the path changes or setLogo clears the cache.
     */
    private var logoPathCached: String? = null
    private var logoImgCached: BufferedImage? = null
    /** Unterstützt das Standardgerät Fenster mit Pixeltransparenz? */
    private val perPixelAlpha: Boolean by lazy {
        // Any exception, for example in a headless environment, yields false, and the card is then
        // painted opaque.
        runCatching {
            GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice
                .isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)
        }.getOrDefault(false)
    }
    private var osdWin: JWindow? = null          // Fallback-Fenster für die OSD-Karte; null bis zum ersten Gebrauch
    private var osdPanel: OsdCardPanel? = null
    /**
     * Single-shot timer that only hides the fallback window; the window itself is kept for reuse.
     */
    private var osdHide: javax.swing.Timer? = null
    /** Wiederholt den Click-through für die VLC-Fenster (Windows). */
    private var vlcCtTimer: javax.swing.Timer? = null
    /**
     * Counts the runs of vlcCtTimer; scheduleVlcClickThrough resets it to 0.
     */
    private var vlcCtAttempts = 0

    /**
     * Returns true at once if a player already exists. Otherwise any exception along the way makes
     * it return false while factory and mediaPlayer stay null, so a later call tries again.
     */
    override fun init(): Boolean {
        if (mediaPlayer != null) return true
        return runCatching {
            // Unter Linux System-libVLC bevorzugen, sonst die mitgelieferte aus dem ZIP verwenden.
            val bundled = ensureLibVlc()
            // Windows never searches for a system install. On Linux a hit has already pointed
            // jna.library.path at that directory.
            val systemLibVlc = if (isWindows) null else findSystemLibVlc()
            if (systemLibVlc != null) {
                setenv("VLC_PLUGIN_PATH", systemLibVlc.pluginDir)
            } else if (bundled != null) {
                // Loads the core library by absolute path before JNA loads libvlc; a failure here
                // is ignored, and the JNA search path below still applies.
                runCatching { System.load(File(bundled, coreFileName).absolutePath) }
                NativeLibrary.addSearchPath(jnaLibName, bundled.absolutePath)
                // On Windows the plugins sit beside the DLLs. On Linux the library directory is
                // home/lib, so the plugins sit in its parent.
                val pluginDir = if (isWindows) File(bundled, "plugins") else File(bundled.parentFile, "plugins")
                if (pluginDir.exists()) setenv("VLC_PLUGIN_PATH", pluginDir.absolutePath)
            }
            // Both caching options use the cache setting converted from seconds to milliseconds,
            // with negative values clamped to 0 and a floor of 300 ms. Example: 2 s gives 2000 ms,
            // while 0 or -1 gives 300 ms.
            val args = mutableListOf(
                "--no-video-title-show",
                "--network-caching=${ (AppSettings.cacheSeconds().coerceAtLeast(0) * 1000).coerceAtLeast(300) }",
                "--live-caching=${ (AppSettings.cacheSeconds().coerceAtLeast(0) * 1000).coerceAtLeast(300) }",
                "--http-reconnect",
                "--sub-filter=marq:logo",       // Logo-Filter für die OSD-Karte
                "--no-snapshot-preview", "--no-osd",   // Einzelbilder des Abspann-Watchers nicht einblenden
                // Browser-User-Agent statt des VLC-Standards senden.
                "--http-user-agent=Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/145.0.0.0 Safari/537.36",
            ).apply { addAll(AppSettings.hwDecodingArgs()) }  // Hardwaredecodierung dazu
            // On Windows, libVLC should not take mouse input away from Swing;
            // scheduleVlcClickThrough below also covers the windows that VLC creates.
            if (isWindows) {
                // Mausereignisse nicht von libVLC verarbeiten lassen, sie bleiben bei Swing.
                args += "--no-mouse-events"
            }
            // Creating the factory loads libVLC natively; if the libraries cannot be found it
            // throws, and init returns false.
            val f = MediaPlayerFactory(args)
            val mp = f.mediaPlayers().newEmbeddedMediaPlayer()

            val surface = f.videoSurfaces().newVideoSurface(videoCanvas)
            mp.videoSurface().set(surface)
            mp.video().setDeinterlace(DeinterlaceMode.AUTO)   // Interlaced-Material automatisch entschachteln
            mp.video().setAdjustVideo(true)   // Helligkeit/Kontrast/Sättigung aktivieren (nötig für setBrightness)

            // These callbacks run on libVLC's event threads, not on the EDT.
            mp.events().addMediaPlayerEventListener(object : MediaPlayerEventAdapter() {
                override fun finished(mediaPlayer: MediaPlayer) { if (currentIsVod) { playing = false; onVodEnded?.invoke() } }
                override fun error(mediaPlayer: MediaPlayer) { playing = false }
                // Reads and clears pendingSeekMs, so a second playing event from the same play
                // call does not seek again.
                override fun playing(mediaPlayer: MediaPlayer) {
                    playing = true
                    val target = pendingSeekMs
                    if (target > 0L) {
                        pendingSeekMs = 0L
                        // Hat VLC die Startposition nach ~400 ms nicht erreicht, einmal nachspulen.
                        thread(isDaemon = true, name = "vlc-pending-seek") {
                            Thread.sleep(400)
                            // The playerReleased check keeps the seek from hitting a player that
                            // was stopped or released during the sleep.
                            if (!playerReleased && currentPositionMs() < target - 5000) {
                                PlayerLog.log("VLC pending-seek: Position ${currentPositionMs()} < $target, hole nach")
                                seekTo(target)
                            }
                        }
                    }
                }
                override fun stopped(mediaPlayer: MediaPlayer) { playing = false }
                // Can fire again for the same stream; each time it restarts the click-through
                // timer from its first attempt.
                override fun videoOutput(mediaPlayer: MediaPlayer, newCount: Int) {
                    // VLC hat jetzt eine Videoausgabe.
                    if (isWindows) scheduleVlcClickThrough()
                    onVideoOutput?.invoke()
                }
            })

            // Assigned only after every earlier step succeeded, so a failed init never leaves a
            // half-built player in these fields.
            factory = f; mediaPlayer = mp
            playerReleased = false
            true
        }.getOrDefault(false)
    }

    /** Setzt eine Umgebungsvariable im laufenden Prozess (für libVLC sichtbar). */
    private fun setenv(name: String, value: String) {
        // Failures are dropped silently; the caller gets no sign of whether the variable was set.
        runCatching {
            if (isWindows) {
                Kernel32.INSTANCE.SetEnvironmentVariable(name, value)
            } else {
                // libc is loaded through JNA; an overwrite argument of 1 replaces any existing
                // value.
                val libc = Native.load("c", LibC::class.java)
                libc.setenv(name, value, 1)
            }
        }
    }

    /**
     * Does nothing without a player from init; only the first 80 characters of the URL are logged.
     */
    override fun play(url: String, isVod: Boolean, timeshift: Boolean, timeshiftDir: String?, startPosMs: Long) {
        PlayerLog.log("VLC play vod=$isVod timeshift=$timeshift start=$startPosMs url=${url.take(80)}")
        val mp = mediaPlayer ?: return
        // A stop still running in the background ends first, so it cannot stop this stream; the
        // player is live again, so the background checks and track calls work after a stop.
        stopThread?.let { if (it.isAlive) runCatching { it.join(3000) } }
        // Clears the stopped state, so the pending-seek and resume-check threads and the amPlayer
        // calls work again for the new stream.
        playerReleased = false
        // pendingSeekMs is set in every branch, including timeshift, so the playing event can
        // still catch up to the start position.
        currentUrl = url; currentIsVod = isVod; pendingSeekMs = startPosMs
        // Logo-Filter für die OSD-Karte — muss beim Start gesetzt werden.
        val osdOpts = ":video-filter=logo"
        // timeshift takes priority over startPosMs. start-time is given in seconds, so 90500 ms
        // becomes 90.5.
        when {
            timeshift -> mp.media().play(url, *mutableListOf(":input-timeshift-access=file", osdOpts).apply {
                // Verzeichnis nur anhängen, wenn ein Pfad übergeben wurde.
                if (!timeshiftDir.isNullOrBlank()) add(":input-timeshift-path=$timeshiftDir")
            }.toTypedArray())
            startPosMs > 0 -> mp.media().play(url, ":start-time=${startPosMs / 1000.0}", osdOpts)
            else -> mp.media().play(url, osdOpts)
        }
    }

    /**
     * Records the position before pausing, so resume can tell whether VLC lost it.
     */
    override fun pause() { PlayerLog.mark("VLC pause"); pausedPosMs = currentPositionMs(); mediaPlayer?.controls()?.setPause(true); PlayerLog.done("pause") }
    /**
     * Unpauses at once. For VOD paused after more than 3 s, a daemon thread checks the position 1
     * s later. Example: paused at 120000 ms with the position back under 2000 ms, it reopens the
     * same URL with start 120000 ms, which play passes as start-time 120.0.
     */
    override fun resume() {
        PlayerLog.mark("VLC resume")
        val pos = pausedPosMs
        mediaPlayer?.controls()?.setPause(false)
        // Nur VOD: nach 1 s prüfen, ob die Position verloren ging, und dann an der alten Position neu öffnen.
        if (pos > 3000 && currentIsVod) {
            // URL captured at resume time, because stop sets currentUrl to null.
            val url = currentUrl
            thread(isDaemon = true, name = "vlc-resume-check") {
                Thread.sleep(1000)
                if (!playerReleased && currentPositionMs() < 2000) {
                    PlayerLog.log("VLC resume: Position verloren (war $pos ms), öffne neu")
                    if (url != null) play(url, true, false, null, pos)
                }
            }
        }
        PlayerLog.done("resume")
    }
    /**
     * Returns without waiting for VLC: it clears the overlay and the flags on the calling thread,
     * then stops the player on a daemon thread.
     */
    override fun stop() {
        PlayerLog.mark("VLC stop")
        currentUrl = null
        osdOverlayTimer?.stop(); osdOverlayTimer = null
        // Set before the stop thread starts, so the pending-seek and resume-check threads leave
        // the player alone. From here amPlayer returns its fallback, until play or init resets the
        // flag.
        playerReleased = true
        // Logo-Overlay vom Video nehmen.
        runCatching { mediaPlayer?.logo()?.enable(false) }; osdOverlayLive = false
        // Stoppen im Hintergrund, damit der aufrufende Thread nicht blockiert.
        val mp = mediaPlayer
        // Kept in stopThread so play and release can join it for up to 3 s before they touch the
        // player again.
        stopThread = thread(isDaemon = true, name = "vlc-stop") { runCatching { mp?.controls()?.stop() }; playing = false; PlayerLog.done("stop") }
    }
    /**
     * setTime takes an absolute position in milliseconds; without a player this only logs.
     */
    override fun seekTo(posMs: Long) { PlayerLog.mark("VLC seekTo $posMs"); mediaPlayer?.controls()?.setTime(posMs); PlayerLog.done("seekTo") }
    /**
     * 0 without a player. On its own, 0 therefore cannot tell "no player" apart from "at the
     * start".
     */
    override fun currentPositionMs(): Long = mediaPlayer?.status()?.time() ?: 0L
    override fun durationMs(): Long = mediaPlayer?.status()?.length() ?: 0L
    override fun setVolume(v: Int) { PlayerLog.mark("VLC setVolume $v"); mediaPlayer?.audio()?.setVolume(v); PlayerLog.done("setVolume") }
    /**
     * Returns 100 when no player exists.
     */
    fun volume(): Int = mediaPlayer?.audio()?.volume() ?: 100
    override fun setMuted(muted: Boolean) { mediaPlayer?.audio()?.setMute(muted) }

    /**
     * Helligkeit direkt in VLC (video.brightness). Neutral 1.0; wirkt nur, wenn
     * AdjustVideo aktiv ist.
     */
    override fun setBrightness(b: Float) { PlayerLog.mark("VLC setBrightness $b"); mediaPlayer?.video()?.setBrightness(b); PlayerLog.done("setBrightness") }
    /**
     * Returns the neutral value 1 when no player exists.
     */
    fun brightness(): Float = mediaPlayer?.video()?.brightness() ?: 1f

    /** Sichere Player-Aufrufe: nach release nichts mehr tun, bei Fehler den Fallback liefern. */
    private inline fun <T> amPlayer(fallback: T, block: (MediaPlayer) -> T): T {
        if (playerReleased) return fallback
        val mp = mediaPlayer ?: return fallback
        return runCatching { block(mp) }.getOrElse { fallback }
    }

    /**
     * A track without a description is listed as "Spur" plus its id.
     */
    override fun tonspuren(): List<VodPlayerApi.Spur> = amPlayer(emptyList()) {
        it.audio().trackDescriptions()?.map { d -> VodPlayerApi.Spur(d.id(), d.description() ?: "Spur ${d.id()}") } ?: emptyList()
    }
    override fun untertitelspuren(): List<VodPlayerApi.Spur> = amPlayer(emptyList()) {
        it.subpictures().trackDescriptions()?.map { d -> VodPlayerApi.Spur(d.id(), d.description() ?: "Untertitel ${d.id()}") } ?: emptyList()
    }
    override fun waehleTonspur(id: Int) { PlayerLog.mark("VLC Tonspur $id"); amPlayer(Unit) { it.audio().setTrack(id) } }
    override fun waehleUntertitel(id: Int) { PlayerLog.mark("VLC Untertitel $id"); amPlayer(Unit) { it.subpictures().setTrack(if (id < 0) -1 else id) } }  // -1 = aus

    /**
     * Each mode clears the other setting first, so crop and aspect ratio are never both active.
     */
    override fun setzeBildmodus(modus: VodPlayerApi.Bildmodus) {
        PlayerLog.mark("VLC Bildmodus $modus")
        amPlayer(Unit) {
            val v = it.video()
            when (modus) {
                VodPlayerApi.Bildmodus.ORIGINAL -> { v.setAspectRatio(null); v.setCropGeometry(null) }          // Seitenverhältnis original
                // Keeps the default aspect ratio but crops the picture to 16:9, filling the area.
                VodPlayerApi.Bildmodus.FUELLEN -> { v.setAspectRatio(null); v.setCropGeometry("16:9") }
                VodPlayerApi.Bildmodus.RATIO_16_9 -> { v.setCropGeometry(null); v.setAspectRatio("16:9") }
                VodPlayerApi.Bildmodus.RATIO_4_3 -> { v.setCropGeometry(null); v.setAspectRatio("4:3") }
            }
        }
    }

    /**
     * Blank lines are dropped after trimming. Example: "A\n\nB\nC\nD" gives title A, sub B and
     * extra "C   D". An empty text gives an empty title and no extra line.
     */
    override fun showOsd(text: String, timeoutMs: Int, position: MarqueePosition, color: Color) {
        val l = text.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
        val title = l.getOrNull(0).orEmpty()
        val sub = l.getOrNull(1).orEmpty()
        val info = l.drop(2).joinToString("   ").ifBlank { null }
        showCard(OsdCard(title, sub, info), timeoutMs)
    }

    /**
     * Rendering runs on its own thread. lastShownCard and osdOverlayLive are only updated once the
     * VLC overlay has succeeded.
     */
    override fun showCard(card: OsdCard, timeoutMs: Int) {
        // Gleiche Karte schon sichtbar → nicht neu rendern, nur den Ausblende-Timer neu starten.
        if (card == lastShownCard && osdOverlayLive) {
            // With timeoutMs of 0 or less, the existing hide timer is only stopped, and the card
            // stays until hideOsd or stop.
            if (timeoutMs > 0) {
                osdOverlayTimer?.stop()
                val t = javax.swing.Timer(timeoutMs) { if (!playerReleased) { runCatching { mediaPlayer?.logo()?.enable(false) }; osdOverlayLive = false } }
                t.isRepeats = false; t.start(); osdOverlayTimer = t
            }
            return
        }
        // Karte auf eigenem Thread rendern, nicht auf dem EDT; klappt das PNG-Overlay nicht, das JWindow verwenden.
        val t = java.lang.Thread({ if (runCatching { showCardOverlay(card, timeoutMs) }.getOrDefault(false)) { lastShownCard = card; osdOverlayLive = true } else fallbackOsdWindow(card, timeoutMs) }, "osd-render")
        t.isDaemon = true; t.start()
    }

    /** Fallback: Karte in einem eigenen JWindow über dem Video (auf Windows klick-durchlässig). */
    private fun fallbackOsdWindow(card: OsdCard, timeoutMs: Int) {
        SwingUtilities.invokeLater {
            runCatching {
            val win = ensureOsdWindow() ?: return@runCatching
            val panel = osdPanel ?: return@runCatching
            panel.logo = loadLogoImage(card.logoPath ?: logoPath); panel.card = card; panel.revalidate()
            // Sets the background back to fully transparent after each layout whenever the screen
            // supports per-pixel alpha.
            val ok = positionOsd(); if (perPixelAlpha) runCatching { win.setBackground(Color(0, 0, 0, 0)) }
            win.isVisible = ok
            // When the canvas cannot host the window yet, placement is retried every 150 ms, up to
            // 20 tries (about 3 s), and the window is shown on the first success.
            if (!ok) { osdPlaceTimer?.stop(); osdPlaceAttempts = 0
                osdPlaceTimer = javax.swing.Timer(150) { osdPlaceAttempts++; if (positionOsd()) { win.isVisible = true; osdPlaceTimer?.stop() } else if (osdPlaceAttempts >= 20) osdPlaceTimer?.stop() }.apply { isRepeats = true; start() }
            }
            if (isWindows) makeClickThrough(win)
            if (timeoutMs > 0) { osdHide?.stop(); osdHide = javax.swing.Timer(timeoutMs) { win.isVisible = false }.apply { isRepeats = false; start() } }
                PlayerLog.log("OSD card: '${card.title.take(24)}' ${panel.preferredSize.width}x${panel.preferredSize.height} alpha=$perPixelAlpha winAlpha=${runCatching { win.background?.alpha ?: -1 }.getOrDefault(-1)} placed=$ok")
            }.onFailure { PlayerLog.log("OSD card FEHLER: ${it.javaClass.simpleName} ${it.message}") }
        }
    }

    /** Verzeichnis für die OSD-PNGs. Alte Dateien werden beim ersten Zugriff gelöscht. */
    private fun overlayDir(): File {
        osdOverlayDir?.let { return it }
        val d = File(System.getProperty("user.home"), ".galrolin-iptv/osd")
        runCatching { d.mkdirs() }; runCatching { d.listFiles()?.forEach { it.delete() } }
        osdOverlayDir = d; return d
    }
    /** Rendert die Karte als transparentes PNG (über OsdCardPanel). null bei Fehler. */
    private fun renderCardPng(card: OsdCard, logo: BufferedImage?): File? = runCatching {
        val panel = OsdCardPanel(true).apply { isOpaque = false; this.card = card; this.logo = logo }
        val pref = panel.preferredSize; val m = 26
        val img = BufferedImage(pref.width + m, pref.height + m, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        try {
            // setSize is needed because the panel is never added to a container; without it width
            // and height stay 0 and paintComponent draws nothing.
            panel.setSize(pref); g.translate(m, 0); panel.paint(g)
        } finally { g.dispose() }
        // Consecutive cards get different file names: sequence 0 writes card_0, 1 writes card_1
        // and 2 writes card_0 again.
        val f = File(overlayDir(), "card_${osdOverlaySeq++ % 2}.png")   // zwei Dateien im Wechsel
        ImageIO.write(img, "png", f); f
    }.onFailure { PlayerLog.log("OSD-PNG FEHLER: ${it.javaClass.simpleName} ${it.message}") }.getOrNull()

    /** Karte als PNG über den Logo-Filter von VLC auf das Video legen. */
    private fun showCardOverlay(card: OsdCard, timeoutMs: Int): Boolean {
        val mp = mediaPlayer ?: return false
        val png = renderCardPng(card, loadLogoImage(card.logoPath ?: logoPath)) ?: return false
        // Datei, Position und Deckkraft setzen, dann einschalten.
        val ok = runCatching {
            mp.logo().setFile(png.absolutePath)
            mp.logo().setPosition(LogoPosition.BOTTOM_LEFT)
            mp.logo().setOpacity(1f)
            mp.logo().enable(true)
        }.onFailure { PlayerLog.log("OSD-Overlay FEHLER: ${it.javaClass.simpleName} ${it.message}") }.isSuccess
        if (!ok) return false
        PlayerLog.log("OSD overlay: ${png.name} ${png.length()}B")
        if (timeoutMs > 0) {
            osdOverlayTimer?.stop()
            // The identity check keeps a timer from an earlier player from switching off the logo
            // of a player that init created later.
            osdOverlayTimer = javax.swing.Timer(timeoutMs) { if (!playerReleased && mediaPlayer === mp) { runCatching { mp.logo().enable(false) }; osdOverlayLive = false } }.apply { isRepeats = false; start() }
        }
        return true
    }

    /**
     * Legt das OSD-Fenster links unten auf das sichtbare Videobild (Letterbox anhand von
     * videoDimension() berücksichtigt). false, solange Canvas oder Fenster fehlen oder das Canvas
     * nicht sichtbar bzw. zu klein ist.
     */
    private fun positionOsd(): Boolean {
        val canvas = videoCanvas ?: return false
        val win = osdWin ?: return false
        val panel = osdPanel ?: return false
        // The canvas must be on screen and at least 120x90 pixels.
        if (!canvas.isShowing || canvas.width < 120 || canvas.height < 90) return false
        val pref = panel.preferredSize
        val loc = runCatching { canvas.locationOnScreen }.getOrNull() ?: return false
        val cw = canvas.width; val ch = canvas.height
        val dim = runCatching { mediaPlayer?.video()?.videoDimension() }.getOrNull()
        val picW: Int; val picH: Int
        // Fits the video into the canvas to find the visible picture. Example: a 1920x1200 canvas
        // with 1920x1080 video gives s = min(1.0, 1.11) = 1, so the picture is 1920x1080 and the
        // bars are 60 px each. Without a video size the picture is the full width and 80% of the
        // height.
        if (dim != null && dim.width > 0 && dim.height > 0) { val s = minOf(cw.toDouble() / dim.width, ch.toDouble() / dim.height); picW = (dim.width * s).toInt(); picH = (dim.height * s).toInt() } else { picW = cw; picH = (ch * 0.8).toInt() }
        val picX = loc.x + (cw - picW) / 2; val picY = loc.y + (ch - picH) / 2
        // 26 px in from the picture's left edge, but pulled left if needed so the card's right
        // edge stays 8 px inside the canvas.
        val x = minOf(picX + 26, loc.x + cw - pref.width - 8)
        val y = maxOf(picY + picH - pref.height - 26, picY + 8)   // nie über den oberen Bildrand
        win.setBounds(x, y, pref.width, pref.height)
        val telem = "canvas=${cw}x${ch} video=${dim?.width}x${dim?.height} pic=${picW}x${picH} y=$y"
        if (telem != lastPlaceLog) { lastPlaceLog = telem; PlayerLog.log("OSD place: $telem") }
        return true
    }

    /** Lädt das Logo, schneidet transparente Ränder ab und cached das Ergebnis für den Pfad. */
    private fun loadLogoImage(path: String?): BufferedImage? {
        if (path.isNullOrBlank()) return null
        if (path == logoPathCached) return logoImgCached
        val img = runCatching { ImageIO.read(File(path)) }.getOrNull()?.let { trimTransparent(it) }
        logoPathCached = path; logoImgCached = img
        return img
    }
    /** Schneidet fast transparente Ränder (Alpha <= 16) ab. */
    private fun trimTransparent(src: BufferedImage): BufferedImage {
        var minX = src.width; var minY = src.height; var maxX = -1; var maxY = -1
        for (y in 0 until src.height) for (x in 0 until src.width) if ((src.getRGB(x, y) ushr 24 and 0xFF) > 16) {
            if (x < minX) minX = x; if (y < minY) minY = y; if (x > maxX) maxX = x; if (y > maxY) maxY = y
        }
        if (maxX < minX || maxY < minY) return src
        val w = maxX - minX + 1; val h = maxY - minY + 1
        // getSubimage shares its pixel data with src; no copy is made.
        return if (w == src.width && h == src.height) src else src.getSubimage(minX, minY, w, h)
    }
    /**
     * Builds the fallback window once, owned by the topmost Window above the canvas. The
     * transparent background is set both before and after addNotify creates the native peer, and
     * each failure is ignored.
     */
    private fun ensureOsdWindow(): JWindow? {
        osdWin?.let { return it }
        var owner: Container? = videoCanvas?.parent
        while (owner?.parent != null) owner = owner.parent
        if (owner !is Window) return null
        val w = JWindow(owner)
        if (perPixelAlpha) runCatching { w.setBackground(Color(0, 0, 0, 0)) }
        runCatching { w.addNotify() }
        if (perPixelAlpha) runCatching { w.setBackground(Color(0, 0, 0, 0)) }
        val panel = OsdCardPanel(perPixelAlpha).apply { isOpaque = false }
        (w.contentPane as? JComponent)?.apply { isOpaque = false; runCatching { setBackground(Color(0, 0, 0, 0)) } }   // ContentPane durchsichtig, damit nur die Karte sichtbar ist
        w.layout = BorderLayout(); w.add(panel, BorderLayout.CENTER)
        // The window never takes focus, so showing a card leaves keyboard focus in the main
        // window.
        w.focusableWindowState = false; w.isAutoRequestFocus = false; w.isVisible = false
        // Bei Größen- oder Lageänderung des Canvas das sichtbare Fenster neu positionieren.
        val c = videoCanvas
        if (c != null && osdCanvasListener == null) {
            // Repositions only while the window is visible; hidden cards are placed when they are
            // next shown.
            val l = object : ComponentAdapter() { override fun componentResized(e: ComponentEvent?) { if (osdWin?.isVisible == true) positionOsd() }; override fun componentMoved(e: ComponentEvent?) { if (osdWin?.isVisible == true) positionOsd() } }
            c.addComponentListener(l); osdCanvasListener = l
        }
        osdWin = w; osdPanel = panel
        return w
    }

    /**
     * Macht die Unterfenster von VLC für Mausklicks durchlässig. Wiederholt alle 600 ms,
     * bis mindestens 2 Fenster behandelt wurden oder 8 Versuche erreicht sind.
     */
    private fun scheduleVlcClickThrough() {
        vlcCtAttempts = 0; vlcCtTimer?.stop()
        vlcCtTimer = javax.swing.Timer(600) {
            vlcCtAttempts++; val n = applyVlcClickThrough()
            if (n >= 2 || vlcCtAttempts >= 8) { vlcCtTimer?.stop(); PlayerLog.log("VLC click-through fertig: $n Fenster, Versuch $vlcCtAttempts") }
        }.apply { isRepeats = true; initialDelay = 300; start() }
    }

    /**
     * Returns how many windows got the transparent style newly set in this pass; windows that
     * already had it add nothing. The return 0 inside runCatching leaves the whole function,
     * because the lambda is inline.
     */
    private fun applyVlcClickThrough(): Int = runCatching {
        val canvas = videoCanvas ?: return 0
        // A canvas without a native peer has ID 0, so nothing is done yet.
        val top = Native.getComponentID(canvas); if (top == 0L) return 0
        // Ab dem Wurzelfenster und zusätzlich ab dem Canvas alle Unterfenster durchsuchen.
        var root: Container? = canvas.parent
        while (root?.parent != null) root = root.parent
        val hwndRoot = if (root is Window) Native.getComponentID(root) else top
        if (hwndRoot == 0L) return 0
        // A style value of -20 and the bit 0x20 mean the same here as in makeClickThrough below.
        val u32 = Native.load("user32", User32Lib::class.java)
        val applied = intArrayOf(0)
        val proc = object : WndEnumProc {
            override fun callback(hwnd: Long, lParam: Long): Boolean {
                // Class names are read into a 256-char buffer; n is the number of characters
                // copied.
                val buf = CharArray(256); val n = u32.GetClassNameW(hwnd, buf, 256)
                val name = String(buf, 0, n)
                // Swing-eigene Fenster auslassen, alle übrigen klick-durchlässig machen.
                if (!name.startsWith("SunAwtWindow") && !name.startsWith("SunAwtCanvas")) {
                    val ex = u32.GetWindowLongW(hwnd, -20)
                    if ((ex and 0x20) == 0) { u32.SetWindowLongW(hwnd, -20, ex or 0x20); applied[0]++ }
                    // Every non-Swing child is also disabled on every pass, so it stops receiving
                    // input even when its style was already set.
                    u32.EnableWindow(hwnd, false)
                }
                // Returning true lets the enumeration continue through all child windows.
                return true
            }
        }
        u32.EnumChildWindows(hwndRoot, proc, 0L)
        // Also walks from the canvas handle when it differs from the root. Windows reached twice
        // are counted only once, because of the style-bit check.
        if (hwndRoot != top) u32.EnumChildWindows(top, proc, 0L)
        applied[0]
    }.onFailure { PlayerLog.log("VLC click-through FEHLER: ${it.javaClass.simpleName} ${it.message}") }.getOrDefault(0)

    /** Setzt WS_EX_TRANSPARENT (0x20) im erweiterten Fensterstil (GWL_EXSTYLE = -20). */
    private fun makeClickThrough(w: JWindow) { runCatching {
        val hwnd = Native.getComponentID(w); if (hwnd == 0L) return@runCatching
        val user32 = Native.load("user32", User32Lib::class.java)
        val ex = user32.GetWindowLongW(hwnd, -20); user32.SetWindowLongW(hwnd, -20, ex or 0x20)
    } }

    /** Pfad zum Standard-Logo setzen; der Logo-Cache wird verworfen. */
    override fun setLogo(path: String?) { logoPath = path; logoPathCached = null; logoImgCached = null }
    /** Ohne Funktion. */
    fun showLogo(v: Boolean) {}
    /**
     * Moves relative to the current position, backwards for negative values; all exceptions are
     * swallowed.
     */
    override fun seekBy(deltaMs: Long) { runCatching { mediaPlayer?.controls()?.skipTime(deltaMs) } }

    /**
     * The VLC overlay is switched off on the calling thread, while the fallback window is hidden
     * on the EDT.
     */
    override fun hideOsd() {
        osdOverlayTimer?.stop(); runCatching { mediaPlayer?.logo()?.enable(false) }; osdOverlayLive = false
        SwingUtilities.invokeLater { osdHide?.stop(); osdWin?.isVisible = false }
    }

    /**
     * A small 48x27 thumbnail; null when there is no player or the snapshot fails.
     */
    override fun snapshot(): BufferedImage? = runCatching { mediaPlayer?.snapshots()?.get(48, 27) }.getOrNull()

    /**
     * Order matters: set the flag, stop the timers, wait up to 3 s for a running stop thread, then
     * free the player before the factory. After this, init can build a new player.
     */
    override fun release() {
        PlayerLog.mark("VLC release")
        playerReleased = true
        osdOverlayTimer?.stop(); osdOverlayTimer = null
        vlcCtTimer?.stop(); vlcCtTimer = null
        // Auf einen noch laufenden stop-Thread warten, bevor der Player freigegeben wird.
        stopThread?.let { if (it.isAlive) runCatching { it.join(3000) } }; stopThread = null
        runCatching { mediaPlayer?.release(); factory?.release() }
        SwingUtilities.invokeLater { osdHide?.stop(); osdWin?.dispose(); osdWin = null; osdPanel = null }
        PlayerLog.done("release"); mediaPlayer = null; factory = null; playing = false
    }

    /**
     * Throws unless it is called on the Swing event dispatch thread.
     */
    fun ensureOnEdt() {
        if (!SwingUtilities.isEventDispatchThread()) throw IllegalStateException("VlcPlayer.init() muss auf dem EDT laufen")
    }

    /**
     * JNA mapping of the C setenv function, used on non-Windows systems.
     */
    private interface LibC : Library {
        fun setenv(name: String, value: String, overwrite: Int): Int
    }

    /** Inhalt einer OSD-Karte. */
    data class OsdCard(
        val title: String,
        val sub: String = "",
        val extra: String? = null,
        val barPercent: Float? = null,
        val logoPath: String? = null,
    )

    /** Zeichnet die OSD-Karte: Logo links, daneben Titel, Untertitel, Fortschrittsbalken und Zusatzzeile. */
    private class OsdCardPanel(private val alpha: Boolean) : JComponent() {
        /**
         * While card is null, the panel prefers 20x20 and paints nothing.
         */
        var card: OsdCard? = null
        var logo: BufferedImage? = null
        private val padX = 20
        private val padY = 15
        private val logoBoxW = 184
        private val logoBoxH = 72
        private val gap = 14
        private val barH = 5
        private val fTitle = Font("SansSerif", Font.BOLD, 24)
        private val fSub = Font("SansSerif", Font.BOLD, 19)
        private val fExtra = Font("SansSerif", Font.PLAIN, 17)

        private fun w(s: String, f: Font): Int = getFontMetrics(f).stringWidth(s)

        /**
         * Width of the widest text line, at least 240 px; the progress bar uses the same width.
         */
        private fun contentWidth(c: OsdCard): Int = maxOf(
            w(c.title, fTitle),
            if (c.sub.isNotBlank()) w(c.sub, fSub) else 0,
            if (!c.extra.isNullOrBlank()) w(c.extra, fExtra) else 0,
            240,
        )

        /**
         * Width example: with a logo and a widest line of 300 px, 20*2 + 184 + 14 + 300 = 538 px.
         * The height is at least the logo box plus padding whenever a logo is present.
         */
        override fun getPreferredSize(): Dimension {
            val c = card ?: return Dimension(20, 20)
            val wText = contentWidth(c)
            var h = padY * 2 + getFontMetrics(fTitle).height
            if (c.sub.isNotBlank()) h += 3 + getFontMetrics(fSub).height
            if (c.barPercent != null) h += 9 + barH
            if (!c.extra.isNullOrBlank()) h += 7 + getFontMetrics(fExtra).height
            h = maxOf(h, padY * 2 + (if (logo != null) logoBoxH else 0))
            val logoW = if (logo != null) logoBoxW + gap else 0
            return Dimension(padX * 2 + logoW + wText, h)
        }

        override fun paintComponent(gj: Graphics) {
            val c = card ?: return
            val g = gj.create() as Graphics2D
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
                g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
                g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
                val ww = width.toFloat()
                val hh = height.toFloat()
                val inset = 1f
                // The rectangle is inset by 1 px and shrunk by 3 px, so the 1 px border stays
                // inside the component's bounds.
                val rw = ww - inset * 2f - 1f
                val rh = hh - inset * 2f - 1f
                val radius = 14f
                // Hintergrund halbtransparent nur bei Pixeltransparenz, sonst deckend.
                g.color = if (alpha) Color(11, 19, 34, 180) else Color(11, 19, 34)
                g.fillRoundRect(inset.toInt(), inset.toInt(), rw.toInt(), rh.toInt(), radius.toInt(), radius.toInt())
                g.color = Color(255, 255, 255, if (alpha) 26 else 34)
                g.stroke = BasicStroke(1f)
                g.drawRoundRect(inset.toInt(), inset.toInt(), rw.toInt(), rh.toInt(), radius.toInt(), radius.toInt())
                var x = padX
                logo?.let { img ->
                    val scale = minOf(logoBoxW.toFloat() / img.width, logoBoxH.toFloat() / img.height)
                    val lw = (img.width * scale).toInt().coerceAtLeast(1)
                    val lh = (img.height * scale).toInt().coerceAtLeast(1)
                    g.drawImage(img, x + (logoBoxW - lw) / 2, padY + (logoBoxH - lh) / 2, lw, lh, null)
                    x += logoBoxW + gap
                }
                // y is a text baseline, starting one title ascent below the top padding.
                var y = padY + getFontMetrics(fTitle).ascent
                g.font = fTitle
                // Each text is drawn twice: first a dark copy 1 px lower as a shadow, then the
                // text itself.
                g.color = Color(0, 0, 0, 170)
                g.drawString(c.title, x, y + 1)
                g.color = Color(238, 243, 255)
                g.drawString(c.title, x, y)
                if (c.sub.isNotBlank()) {
                    y += 5 + getFontMetrics(fSub).height
                    g.font = fSub
                    g.color = Color(0, 0, 0, 170)
                    g.drawString(c.sub, x, y + 1)
                    g.color = Color(255, 215, 112)
                    g.drawString(c.sub, x, y)
                }
                if (c.barPercent != null) {
                    y += 9
                    val bw = contentWidth(c)
                    g.color = Color(255, 255, 255, 70)
                    g.fillRoundRect(x, y, bw, barH, barH, barH)
                    // The fill is clamped to 0..1 of the bar width. Example: a 300 px bar at 0.4
                    // fills 120 px, and at 0 no fill is drawn.
                    val fw = (bw * c.barPercent.coerceIn(0f, 1f)).toInt()
                    if (fw > 0) {
                        g.color = Color(255, 201, 77)
                        g.fillRoundRect(x, y, fw, barH, barH, barH)
                    }
                    y += barH
                }
                if (!c.extra.isNullOrBlank()) {
                    y += 7 + getFontMetrics(fExtra).height
                    g.font = fExtra
                    g.color = Color(0, 0, 0, 170)
                    g.drawString(c.extra, x, y + 1)
                    g.color = Color(211, 222, 238)
                    g.drawString(c.extra, x, y)
                }
            } finally {
                g.dispose()
            }
        }
    }

    /** Benötigte user32-Funktionen. */
    internal interface User32Lib : Library {
        fun GetWindowLongW(hwnd: Long, index: Int): Int
        fun SetWindowLongW(hwnd: Long, index: Int, style: Int): Int
        fun EnumChildWindows(parent: Long, cb: WndEnumProc, lParam: Long): Boolean
        fun GetClassNameW(hwnd: Long, buf: CharArray, max: Int): Int
        fun EnableWindow(hwnd: Long, enable: Boolean): Boolean
    }
    /**
     * JNA callback for EnumChildWindows, called once per child window with its handle.
     */
    internal interface WndEnumProc : Callback { fun callback(hwnd: Long, lParam: Long): Boolean }

    companion object {
        /**
         * Process-wide cache of the extracted library directory; it is only set after a successful
         * extraction check.
         */
        @Volatile
        private var extracted: String? = null
        /**
         * A plain substring test on the OS name decides all platform-specific names and paths
         * below.
         */
        private val isWindows = System.getProperty("os.name").lowercase().contains("win")
        private val jnaLibName = if (isWindows) "libvlc" else "vlc"
        private val coreFileName = if (isWindows) "libvlccore.dll" else "libvlccore.so.9"
        private val zipResource = if (isWindows) "/libvlc/libvlc-windows-x64.zip" else "/libvlc/libvlc-linux-x64.zip"

        /**
         * Sets the variable the same way as the instance setenv: SetEnvironmentVariable on
         * Windows, libc setenv elsewhere, with errors dropped.
         */
        fun setEnv(name: String, value: String) {
            runCatching {
                if (isWindows) {
                    Kernel32.INSTANCE.SetEnvironmentVariable(name, value)
                } else {
                    val libc = Native.load("c", LibC::class.java)
                    libc.setenv(name, value, 1)
                }
            }
        }

        /**
         * Follows the same layout rule as init: plugins sit beside the library directory on
         * Windows and in its parent on Linux.
         */
        fun pluginDir(bundled: File): File = if (isWindows) File(bundled, "plugins") else File(bundled.parentFile, "plugins")
        fun libName(): String = jnaLibName

        data class SystemVlc(val pluginDir: String)

        /** Sucht eine installierte libVLC (Linux) samt Plugin-Verzeichnis. */
        internal fun findSystemLibVlc(): SystemVlc? {
            val libDirs = listOf(
                "/usr/lib/x86_64-linux-gnu",
                "/usr/lib/aarch64-linux-gnu",
                "/usr/lib/arm-linux-gnueabihf",
                "/usr/lib",
            )
            for (d in libDirs) {
                val lib = File(d, "libvlc.so.5")
                val core = File(d, "libvlccore.so.9")
                val plugins = File(d, "vlc/plugins")
                if (lib.exists() && core.exists() && plugins.exists()) {
                    // vlcj's discovery does not know every library folder (aarch64): it looks here first.
                    System.setProperty("jna.library.path", d)
                    return SystemVlc(plugins.absolutePath)
                }
            }
            return null
        }

        /** Größe der Marker-Datei im mitgelieferten ZIP, -1 wenn nicht ermittelbar. */
        private fun markerEntrySize(): Long = runCatching {
            val wanted = if (isWindows) "libvlccore.dll" else "lib/libdvbpsi.so.10"
            val zs = VlcPlayer::class.java.getResourceAsStream(zipResource)
            if (zs == null) {
                -1L
            } else {
                ZipInputStream(zs).use { zis ->
                    var size = -1L
                    var e = zis.nextEntry
                    while (e != null) {
                        if (e.name == wanted) { size = e.size; break }
                        zis.closeEntry()
                        e = zis.nextEntry
                    }
                    size
                }
            }
        }.getOrDefault(-1L)

        /**
         * Entpackt die mitgelieferte libVLC nach ~/.galrolin-iptv/libvlc, falls die Marker-Datei fehlt
         * oder ihre Größe nicht zum ZIP passt. Liefert das Bibliotheksverzeichnis oder null.
         */
        fun ensureLibVlc(): File? {
            extracted?.let { return File(it) }
            return runCatching {
                val home = File(System.getProperty("user.home"), ".galrolin-iptv/libvlc")
                val marker = if (isWindows) File(home, "libvlccore.dll") else File(home, "lib/libdvbpsi.so.10")
                val expected = markerEntrySize()
                if (!marker.exists() || (expected > 0L && marker.length() != expected)) {
                    // Without the resource it returns null and extracted stays unset, so the next
                    // call checks again.
                    val zipRes = VlcPlayer::class.java.getResourceAsStream(zipResource) ?: return@runCatching null
                    home.mkdirs()
                    ZipInputStream(zipRes).use { zis ->
                        var entry = zis.nextEntry
                        while (entry != null) {
                            // Every entry name is resolved under the target directory, and
                            // existing files are overwritten.
                            val target = File(home, entry.name)
                            if (entry.isDirectory) {
                                target.mkdirs()
                            } else {
                                target.parentFile?.mkdirs()
                                // copyTo reads only the current entry's data from the ZIP stream.
                                FileOutputStream(target).use { zis.copyTo(it, 65536) }
                            }
                            zis.closeEntry()
                            entry = zis.nextEntry
                        }
                    }
                }
                // Windows loads the DLLs from the top directory, while the Linux libraries sit in
                // its lib folder.
                val libDir = if (isWindows) home else File(home, "lib")
                extracted = libDir.absolutePath
                libDir
            }.getOrNull()
        }
    }
}
