package com.galrolin.iptv

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.DoubleByReference
import java.awt.Canvas
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import uk.co.caprica.vlcj.player.base.MarqueePosition

/**
 * VodPlayerApi-Backend auf libmpv. Ist ein anzeigbarer Canvas gesetzt,
 * rendert mpv über dessen native Fenster-ID (wid) hinein, sonst in ein
 * eigenes Fenster.
 */
class MpvPlayer : VodPlayerApi {

    private var handle: Pointer? = null
    private var eventThread: Thread? = null
    @Volatile private var running = false
    @Volatile var playing = false
        private set

    override var videoCanvas: Canvas? = null
    override var onVodEnded: (() -> Unit)? = null
    override var onVideoOutput: (() -> Unit)? = null

    /** Kanalwechsel per +/- im mpv-Fenster (1 = nächster, -1 = vorheriger Sender). */
    var onChannelStep: ((Int) -> Unit)? = null
    /** mpv-Fenster geschlossen bzw. mpv beendet — Host räumt auf. */
    var onClosed: (() -> Unit)? = null

    private var currentUrl: String? = null
    private var currentIsVod = false
    private var pausedPosMs = 0L
    private var pendingSeekMs = 0L
    private var liveHlsFallback: String? = null
    private var liveStartedAt = 0L

    override fun init(): Boolean {
        // Repeated calls are no-ops while a handle exists.
        if (handle != null) return true
        return runCatching {
            val h = MpvLib.INSTANCE.mpv_create() ?: run {
                System.err.println("[MpvPlayer] mpv_create gab NULL zurück")
                return false
            }
            System.err.println("[MpvPlayer] mpv_create OK, setze Optionen")
            MpvLib.INSTANCE.mpv_set_option_string(h, "deinterlace", "auto")
            MpvLib.INSTANCE.mpv_set_option_string(h, "border", "no")

            // Eigene Tastenbelegung: Mausrad/Pfeiltasten = Lautstärke,
            // +/- setzen eigene Properties, die der Event-Loop als Kanalwechsel meldet.
            val inputConf = File(System.getProperty("user.home"), ".galrolin-iptv/input.conf")
            runCatching {
                inputConf.parentFile?.mkdirs()
                // The file is rewritten on every init. The two yes-properties are observed below
                // and turned into onChannelStep calls.
                inputConf.writeText(
                    "WHEEL_UP add volume 5\n" +
                    "WHEEL_DOWN add volume -5\n" +
                    "UP add volume 5\n" +
                    "DOWN add volume -5\n" +
                    "+ set user-data/galrolin-next yes\n" +
                    "- set user-data/galrolin-prev yes\n"
                )
                MpvLib.INSTANCE.mpv_set_option_string(h, "input-conf", inputConf.absolutePath)
            }

            MpvLib.INSTANCE.mpv_set_option_string(h, "network-timeout", "2")
            MpvLib.INSTANCE.mpv_set_option_string(h, "demuxer-lavf-probe-info", "nostreams")
            // Bei Unterversorgung weiterspielen statt anzuhalten
            MpvLib.INSTANCE.mpv_set_option_string(h, "cache-pause", "no")
            // This passes live_start_index=0 to the lavf HLS demuxer, so playback starts at the
            // first segment listed in the playlist.
            MpvLib.INSTANCE.mpv_set_option_string(h, "demuxer-lavf-o", "live_start_index=0")
            // Netzpuffer laut Einstellung: 0 = ohne Cache, sonst Sekunden Vorlauf (höchstens 128 MiB)
            val cacheSecs = AppSettings.cacheSeconds()
            // Zero or negative disables the cache. Read-ahead stays at 1 s.
            if (cacheSecs <= 0) {
                MpvLib.INSTANCE.mpv_set_option_string(h, "cache", "no")
                MpvLib.INSTANCE.mpv_set_option_string(h, "demuxer-readahead-secs", "1")
            } else {
                MpvLib.INSTANCE.mpv_set_option_string(h, "cache", "yes")
                MpvLib.INSTANCE.mpv_set_option_string(h, "demuxer-readahead-secs", cacheSecs.toString())
                MpvLib.INSTANCE.mpv_set_option_string(h, "cache-secs", cacheSecs.toString())
                // This allows 8 MiB per second of cache, capped at 128 MiB. 10 s gives 80 MiB, and
                // anything from 16 s up gives 128 MiB.
                val maxMiB = (cacheSecs * 8).coerceAtMost(128)
                MpvLib.INSTANCE.mpv_set_option_string(h, "demuxer-max-bytes", "${maxMiB}MiB")
            }
            // Hardware-Dekodierung laut Einstellung
            MpvLib.INSTANCE.mpv_set_option_string(h, "hwdec", if (AppSettings.mpvHwDecoding()) "auto-safe" else "no")
            MpvLib.INSTANCE.mpv_set_option_string(h, "vo", "gpu")
            val win = System.getProperty("os.name").lowercase().contains("win")
            if (win) {
                // Unter Windows über Direct3D 11 rendern, sonst OpenGL
                MpvLib.INSTANCE.mpv_set_option_string(h, "gpu-api", "d3d11")
                MpvLib.INSTANCE.mpv_set_option_string(h, "gpu-context", "d3d11")
            } else {
                MpvLib.INSTANCE.mpv_set_option_string(h, "gpu-api", "opengl")
                // Auch ohne GPU zeichnen: Software-OpenGL (z. B. llvmpipe) zulassen
                MpvLib.INSTANCE.mpv_set_option_string(h, "gpu-sw", "yes")
            }
            // mpv-eigenes Log
            runCatching {
                val mpvLog = File(System.getProperty("user.home"),
                    ".galrolin-iptv/mpv.log")
                mpvLog.parentFile?.mkdirs()
                MpvLib.INSTANCE.mpv_set_option_string(h, "log-file", mpvLog.absolutePath)
                MpvLib.INSTANCE.mpv_set_option_string(h, "log-file-level", "debug")
            }
            // wid is only applied before mpv_initialize, so the canvas must already be displayable
            // when init() runs. Otherwise mpv opens its own window.
            videoCanvas?.let { canvas ->
                val wid = nativeWindowId(canvas)
                if (wid != null) MpvLib.INSTANCE.mpv_set_option_string(h, "wid", wid.toString()) else
                    System.err.println("[MpvPlayer] Warnung: nativeWindowId null — mpv rendert evtl. in separates Fenster")
            }
            MpvLib.INSTANCE.mpv_set_option_string(h, "terminal", "yes")
            MpvLib.INSTANCE.mpv_set_option_string(h, "msg-level", "all=info")
            // All options above must be set before this call. On failure the handle is destroyed
            // and the field stays null, so a later init() starts over.
            val initErr = MpvLib.INSTANCE.mpv_initialize(h)
            if (initErr < 0) {
                System.err.println("[MpvPlayer] mpv_initialize FEHLER-Code: $initErr")
                MpvLib.INSTANCE.mpv_terminate_destroy(h)
                return false
            }
            System.err.println("[MpvPlayer] mpv_initialize OK")
            // Formate: 5 = double, 3 = flag; die IDs 2/3 wertet der Event-Loop als Kanalwechsel aus
            MpvLib.INSTANCE.mpv_observe_property(h, 1L, "playback-time", 5)
            MpvLib.INSTANCE.mpv_observe_property(h, 2L, "user-data/galrolin-next", 3)
            MpvLib.INSTANCE.mpv_observe_property(h, 3L, "user-data/galrolin-prev", 3)
            handle = h
            running = true
            dbg("init OK (os=${System.getProperty("os.name")}), Event-Loop startet")
            startEventLoop()
            true
        }.getOrElse { e ->
            System.err.println("[MpvPlayer] init Exception: ${e.javaClass.simpleName}: ${e.message}")
            false
        }
    }

    /**
     * mpv_wait_event BLOCKIERT bis zu 0,5s — darum in eigenem Thread
     * (niemals auf dem EDT). Nach Ende der Schleife gibt der Thread den
     * Handle frei.
     */
    private fun startEventLoop() {
        eventThread = Thread {
            // The handle is read once. If it is already null, the thread exits without looping or
            // destroying anything.
            val h = handle ?: return@Thread
            var restarts = 0
            while (running) {
                try {
                    val evPtr = MpvLib.INSTANCE.mpv_wait_event(h, 0.5)
                    if (evPtr == null) {
                        dbg("wait_event -> NULL, Event-Loop endet")
                        break
                    }
                    val ev = MpvEvent(evPtr).apply { read() }
                    // Event 0 arrives on every 0.5 s timeout, and event 22 arrives on every
                    // playback-time change. Both are left out of the log so it doesn't flood.
                    if (ev.event_id != 0 && ev.event_id != 22) {
                        dbg("Event empfangen: id=${ev.event_id} (restart=21, file-loaded=8, end=7)")
                    }
                    when (ev.event_id) {
                        // Property-Änderung
                        22 -> {
                            // The userdata values 2 and 3 are the IDs passed to
                            // mpv_observe_property for galrolin-next and galrolin-prev in init().
                            // Only a flag turned yes is a step, not the reset to no or the first
                            // report (mpv_event_property: name, format 3 = flag, then its data).
                            val flagOn = ev.data?.let { p -> p.getInt(Native.POINTER_SIZE.toLong()) == 3 &&
                                p.getPointer(2L * Native.POINTER_SIZE)?.getInt(0L) == 1 } == true
                            if (!flagOn) continue
                            when (ev.reply_userdata) {
                                2L -> {
                                    onChannelStep?.invoke(1)
                                    MpvLib.INSTANCE.mpv_set_property_string(h, "user-data/galrolin-next", "no")
                                }
                                3L -> {
                                    onChannelStep?.invoke(-1)
                                    MpvLib.INSTANCE.mpv_set_property_string(h, "user-data/galrolin-prev", "no")
                                }
                            }
                            continue
                        }
                        // Wiedergabe (neu) gestartet
                        21 -> {
                            // Bild läuft: Host auf dem EDT benachrichtigen
                            playing = true
                            restarts++
                            dbg("PLAYBACK_RESTART #$restarts empfangen, onVideoOutput gesetzt=${onVideoOutput != null}")
                            SwingUtilities.invokeLater {
                                dbg("invokeLater: onVideoOutput feuern (gesetzt=${onVideoOutput != null})")
                                onVideoOutput?.invoke()
                                dbg("invokeLater: fertig")
                            }
                            // The target is taken and cleared at once, so only the first restart
                            // after play() checks the start position. Later restarts, such as
                            // after a user seek, never jump back.
                            val target = pendingSeekMs
                            if (target > 0) {
                                pendingSeekMs = 0L
                                thread(isDaemon = true, name = "mpv-pending-seek") {
                                    // This waits 400 ms after the restart so time-pos reflects the
                                    // seek that play() issued immediately after loadfile.
                                    Thread.sleep(400)
                                    // A gap of up to 5 s counts as reached. With a 600000 ms
                                    // target, 597000 ms is left alone and 0 ms triggers a second
                                    // seek.
                                    if (currentPositionMs() < target - 5000) {
                                        dbg("pending-seek: Position ${currentPositionMs()} < $target, hole nach")
                                        seekTo(target)
                                    }
                                }
                            }
                        }
                        // Datei zu Ende
                        7 -> {
                            // A VOD ends for its next title only at its end (reason 0); a stop, a
                            // replaced file or a quit from the mpv window goes the way live ends go.
                            if (currentIsVod && ev.data?.getInt(0L) == 0) {
                                playing = false
                                onVodEnded?.invoke()
                            } else {
                                // reason=4 (Fehler) kurz nach dem .ts-Sofortstart: auf die .m3u8 zurückfallen
                                val reason = ev.data?.getInt(0L) ?: -1
                                // The fallback is tried only once, because the field is cleared
                                // before reloading. It also applies only to an error end within 15
                                // s of starting the .ts URL; later errors on a running stream are
                                // not retried.
                                if (reason == 4 && liveHlsFallback != null
                                    && System.currentTimeMillis() - liveStartedAt < 15_000) {
                                    val fb = liveHlsFallback
                                    liveHlsFallback = null
                                    if (fb != null) {
                                        dbg("Live .ts gescheitert (reason=4) -> Fallback auf .m3u8")
                                        MpvLib.INSTANCE.mpv_command(h, arrayOf("loadfile", fb, "replace"))
                                    }
                                }
                                // Reason 3 marks a quit from the mpv window. This stops the loop,
                                // which then destroys the handle, and lets the host clean up.
                                if (reason == 3) {
                                    // q oder X im mpv-Fenster -> Client aufraeumen lassen
                                    running = false
                                    onClosed?.invoke()
                                }
                            }
                        }
                        // Shutdown
                        1 -> running = false
                        26 -> {
                            running = false
                            onClosed?.invoke()
                        }
                    }
                } catch (e: Throwable) {
                    dbg("EVENT-LOOP EXCEPTION: ${e.javaClass.simpleName}: ${e.message} — laufe weiter")
                }
            }
            // The loop thread owns teardown. It clears the field first, so later calls see no
            // handle, and then destroys the captured handle.
            val closing = handle
            handle = null
            if (closing != null) {
                runCatching { MpvLib.INSTANCE.mpv_terminate_destroy(closing) }
            }
        }.also { it.isDaemon = true; it.start() }
    }

    // ── Fenster-Adresse ───────────────────────────────────────

    private fun nativeWindowId(canvas: Canvas): Long? =
        runCatching {
            // An undisplayable canvas has no native peer, and an ID of 0 is treated as no window.
            if (!canvas.isDisplayable) null
            else Native.getComponentID(canvas).takeIf { it != 0L }
        }.getOrElse { e ->
            System.err.println("[MpvPlayer] nativeWindowId fehlgeschlagen: ${e.javaClass.simpleName}: ${e.message}")
            null
        }

    /** Fensterposition und OSD-Größe von mpv (x, y, Breite, Höhe); 0 bei Fehler. */
    fun windowGeom(): IntArray {
        val h = handle ?: return intArrayOf(0, 0, 0, 0)
        // Each field falls back to 0 independently, so a partial read still returns four values.
        fun need(name: String) = runCatching {
            val mem = Memory(8)
            // Format 4 = int64
            MpvLib.INSTANCE.mpv_get_property(h, name, 4, mem)
            mem.getLong(0L).toInt()
        }.getOrDefault(0)
        return intArrayOf(need("window-x"), need("window-y"),
            need("osd-width"), need("osd-height"))
    }

    // ── Wiedergabe ────────────────────────────────────────────

    override fun play(url: String, isVod: Boolean, timeshift: Boolean,
                      timeshiftDir: String?, startPosMs: Long) {
        val h = handle ?: return
        dbg("play: vod=$isVod url=${url.take(80)}")
        currentUrl = url
        currentIsVod = isVod
        pendingSeekMs = startPosMs

        var playUrl = url
        liveHlsFallback = null
        if (!isVod && url.endsWith(".m3u8")) {
            // Live: zuerst den direkten .ts-Strom versuchen, die .m3u8 bleibt Fallback
            liveHlsFallback = url
            // For example, ".../42.m3u8" is first tried as ".../42.ts". liveStartedAt sets the 15
            // s window for the error fallback.
            playUrl = url.removeSuffix(".m3u8") + ".ts"
            liveStartedAt = System.currentTimeMillis()
            dbg("Live: versuche .ts-Sofortstart, Fallback=${url.take(60)}")
        }
        MpvLib.INSTANCE.mpv_command(h, arrayOf("loadfile", playUrl, "replace"))
        // Startposition sofort anspringen; nach PLAYBACK_RESTART wird notfalls nachgeholt
        if (startPosMs > 0) {
            // mpv takes seconds; 90500 ms becomes "90.5".
            MpvLib.INSTANCE.mpv_command(h, arrayOf("seek", (startPosMs / 1000.0).toString(), "absolute"))
        }
        if (timeshift) {
            MpvLib.INSTANCE.mpv_set_property_string(h, "stream-buffer-size", "64MiB")
            if (!timeshiftDir.isNullOrBlank()) {
                MpvLib.INSTANCE.mpv_set_option_string(h, "record-file", "$timeshiftDir/timeshift.ts")
            }
        }
    }

    override fun pause() {
        // Position VOR dem Anhalten sichern
        pausedPosMs = currentPositionMs()
        handle?.let { MpvLib.INSTANCE.mpv_set_property_string(it, "pause", "yes") }
    }

    override fun resume() {
        val keep = pausedPosMs
        handle?.let { MpvLib.INSTANCE.mpv_set_property_string(it, "pause", "no") }
        // Sprang die Wiedergabe trotzdem auf 0, holen wir die gemerkte
        // Position nach. EINMALIGER Watchdog, keine Dauerschleife.
        if (keep > 3_000 && currentIsVod) {
            thread(isDaemon = true, name = "mpv-resume-check") {
                Thread.sleep(1000)
                if (currentPositionMs() < 2_000) {
                    dbg("resume: Position verloren (war $keep ms), seek zurueck")
                    seekTo(keep)
                }
            }
        }
    }

    override fun stop() {
        currentUrl = null
        handle?.let { MpvLib.INSTANCE.mpv_command(it, arrayOf("stop")) }
        playing = false
    }

    /** mpv-Fenster minimieren. */
    fun minimize() {
        handle?.let { MpvLib.INSTANCE.mpv_set_property_string(it, "window-minimized", "yes") }
    }

    override fun seekTo(posMs: Long) {
        handle?.let { MpvLib.INSTANCE.mpv_command(it, arrayOf("seek", (posMs / 1000.0).toString(), "absolute")) }
    }

    /**
     * Seconds become milliseconds, truncated: 12.3456 s gives 12345 ms.
     */
    override fun currentPositionMs(): Long = (getDouble("time-pos") * 1000).toLong()
    override fun durationMs(): Long = (getDouble("duration") * 1000).toLong()

    // ── Lautstärke, Ton, Helligkeit, OSD ──────────────────────

    override fun setVolume(v: Int) {
        // mpv's volume uses the caller's scale: 100 is the normal volume, as with VLC.
        handle?.let { MpvLib.INSTANCE.mpv_set_property_string(it, "volume", v.toString()) }
    }
    fun volume(): Int = getDouble("volume").toInt()

    override fun setMuted(muted: Boolean) {
        handle?.let { MpvLib.INSTANCE.mpv_set_property_string(it, "mute", if (muted) "yes" else "no") }
    }

    override fun setBrightness(b: Float) {
        handle?.let {
            // 1.0 maps to mpv brightness 0, 1.5 to 50 and 0.5 to -50.
            MpvLib.INSTANCE.mpv_set_property_string(it, "brightness", ((b - 1f) * 100).toInt().toString())
        }
    }
    /**
     * This is the inverse of setBrightness: an mpv value of 50 gives 1.5.
     */
    fun brightness(): Float = 1f + (getDouble("brightness") / 100.0).toFloat()

    // Text über mpvs show-text; Position und Farbe werden nicht ausgewertet
    override fun showOsd(text: String, timeoutMs: Int, position: MarqueePosition, color: Color) {
        handle?.let { MpvLib.INSTANCE.mpv_command(it, arrayOf("show-text", text, timeoutMs.toString())) }
    }
    override fun hideOsd() { handle?.let { MpvLib.INSTANCE.mpv_command(it, arrayOf("show-text", "", "0")) } }

    override fun snapshot(): BufferedImage? {
        val h = handle ?: return null
        val path = System.getProperty("java.io.tmpdir") + "/galrolin_snapshot.png"
        return runCatching {
            File(path).delete()   // a failed screenshot must not return an earlier one
            MpvLib.INSTANCE.mpv_command(h, arrayOf("screenshot-to-file", path, "video"))
            val f = File(path)
            var wait = 0
            // This polls every 20 ms for at most 2000 ms, about 100 checks. If the file still
            // doesn't exist, the result is null.
            while (!f.exists() && wait < 2000) { Thread.sleep(20); wait += 20 }
            if (f.exists()) ImageIO.read(f) else null
        }.getOrNull()
    }

    override fun release() {
        running = false
        // Running is cleared first so the event loop stops after its current wait. The loop
        // thread destroys the handle, so wait for it here instead of destroying it twice.
        eventThread?.join(2000)
        playing = false
    }

    // ── intern ────────────────────────────────────────────────

    /** Wirft, wenn der Aufruf nicht auf dem EDT erfolgt. */
    fun ensureOnEdt() {
        check(SwingUtilities.isEventDispatchThread()) { "MpvPlayer.init() muss auf dem EDT laufen" }
    }

    private fun dbg(msg: String) {
        runCatching {
            val f = File(System.getProperty("user.home"), ".galrolin-iptv/player.log")
            f.parentFile?.mkdirs()
            f.appendText("[${System.currentTimeMillis()}] $msg\n")
        }
    }

    private fun getDouble(name: String): Double {
        // This returns 0.0 when there is no handle, when the read fails, or when the property is
        // unavailable. Positions and durations then read as 0.
        val h = handle ?: return 0.0
        return runCatching {
            val ref = DoubleByReference()
            // Format 5 = double
            if (MpvLib.INSTANCE.mpv_get_property(h, name, 5, ref.pointer) < 0) 0.0
            else ref.value
        }.getOrDefault(0.0)
    }
}
