/*
 * Records a stream URL into a local MPEG-TS file through libVLC's stream output, with a file lock
 * shared between instances. start refuses if a fresh lock exists, writes the lock, then blocks
 * until VLC reports playing, error or end, or until 15 s pass. The event listener updates
 * recording and deathReason, which the scheduler polls. Every failure path releases the player and
 * factory and deletes the lock.
 */
package com.galrolin.iptv

import com.sun.jna.NativeLibrary
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import uk.co.caprica.vlcj.factory.MediaPlayerFactory
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter

/**
 * Recorder via VLC: streamt eine URL als MPEG-TS in eine lokale Datei.
 */
class RecordingEngine {
    private var factory: MediaPlayerFactory? = null
    private var player: MediaPlayer? = null

    /** Warum die Aufnahme zuletzt endete (für den Scheduler-Retry/Log). */
    @Volatile var deathReason: String? = null
        private set

    @Volatile
    var recording: Boolean = false
        private set

    /**
     * Startet die Aufnahme blockierend bis VLC den Stream wirklich öffnet
     * (playing) oder ein Fehler/Timeout kommt – so wird kein totes "läuft"
     * vorgetäuscht und der Scheduler erkennt Verweigerungen zuverlässig.
     */
    fun start(url: String, outputFile: File, append: Boolean = false): Boolean {
        // Only one recording per engine, so a second start while running returns false without
        // touching the lock.
        if (recording) return false
        // Sperre einer anderen/abgestürzten Instanz respektieren (frischer Lock).
        if (isLocked()) {
            DaemonLog.log("rec", "Start verweigert: Lock einer anderen Instanz ist frisch")
            return false
        }
        // Taking the lock before VLC is set up means another instance sees it as busy during the
        // whole open phase.
        touchLock()
        deathReason = null
        // Kept as locals so the catch block can release whatever was created before an exception.
        var f: MediaPlayerFactory? = null
        var p: MediaPlayer? = null
        return try {
            outputFile.parentFile?.mkdirs()
            // Gebündelte native Libs/Plugins wie im Player zuerst laden.
            // Unter Linux die System-libVLC wie im Player.
            if (!isWindows()) VlcPlayer.findSystemLibVlc()?.let { VlcPlayer.setEnv("VLC_PLUGIN_PATH", it.pluginDir) }
            VlcPlayer.ensureLibVlc()?.let { dir ->
                val libFile = File(dir, if (isWindows()) "libvlccore.dll" else "libvlccore.so.9")
                // A failed load is ignored; the search path and plugin path below are still set.
                runCatching { System.load(libFile.absolutePath) }
                NativeLibrary.addSearchPath(VlcPlayer.libName(), dir.absolutePath)
                val plugins = VlcPlayer.pluginDir(dir)
                if (plugins.exists()) {
                    VlcPlayer.setEnv("VLC_PLUGIN_PATH", plugins.absolutePath)
                }
            }

            // "append" hängt an eine bestehende, nicht leere .ts an;
            // sonst wird die Datei normal neu erstellt.
            val useAppend = append && outputFile.exists() && outputFile.length() > 0
            // file{append} makes VLC's file output add to the existing .ts instead of truncating
            // it.
            val access = if (useAppend) "file{append}" else "file"
            val args = arrayOf(
                "--no-video-title-show",
                "--network-caching=1500",
                "--http-user-agent=Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/145.0.0.0 Safari/537.36"
            )
            f = MediaPlayerFactory(*args)
            p = f.mediaPlayers().newMediaPlayer()

            val started = AtomicBoolean(false)
            // The first of playing, error or finished counts this latch down. Only playing sets
            // started, so an error resolves the wait quickly but still counts as failure.
            val settled = CountDownLatch(1)
            p.events().addMediaPlayerEventListener(object : MediaPlayerEventAdapter() {
                override fun playing(mediaPlayer: MediaPlayer) {
                    started.set(true)
                    settled.countDown()
                }
                override fun error(mediaPlayer: MediaPlayer) {
                    deathReason = "Stream-Fehler (verweigert oder Verbindung)"
                    settled.countDown()
                    recording = false
                }
                override fun finished(mediaPlayer: MediaPlayer) {
                    deathReason = "Stream-Ende"
                    settled.countDown()
                    recording = false
                }
            })

            // These are stored before play so that stopInternal can release them if the open times
            // out.
            factory = f
            player = p
            recording = true
            // Sout: MPEG-TS in die Zieldatei, dazu :no-sout-all und :sout-keep.
            val dst = ":sout=#standard{access=$access,mux=ts,dst=${outputFile.absolutePath}}"
            p.media().play(url, dst, ":no-sout-all", ":sout-keep")

            // Auf echten Öffnungs-Erfolg oder Fehler warten (max. 15 s).
            val openOk = settled.await(15, TimeUnit.SECONDS) && started.get()
            if (!openOk) {
                DaemonLog.log("rec", "Stream öffnete nicht binnen 15 s → Abbruch: $url")
                stopInternal()
                return false
            }
            DaemonLog.log("rec", "Aufnahme läuft → ${outputFile.name}" + if (useAppend) " (append)" else "")
            true
        } catch (t: Throwable) {
            DaemonLog.log("rec", "Start fehlgeschlagen: ${t.message}")
            recording = false
            runCatching { p?.controls()?.stop() }
            runCatching { p?.release() }
            runCatching { f?.release() }
            player = null; factory = null
            clearLock()
            false
        }
    }

    /**
     * Stopping also deletes the lock through clear().
     */
    fun stop() { stopInternal() }

    /**
     * Each step is wrapped separately so a failing stop or release does not skip the later
     * releases or the lock removal.
     */
    private fun stopInternal() {
        runCatching { player?.controls()?.stop() }
        runCatching { player?.release() }
        runCatching { factory?.release() }
        player = null
        factory = null
        recording = false
        clear()
    }

    fun release() = stopInternal()

    private fun isWindows() = System.getProperty("os.name").lowercase().contains("win")

    companion object {
        // The path is in the user's home directory, so every instance for that user shares one
        // lock.
        private val LOCK = File(System.getProperty("user.home"), ".galrolin-iptv/recording.lock")

        fun isLocked(): Boolean {
            if (!LOCK.exists()) return false
            val last = LOCK.lastModified()
            // Freshness comes from the file's modification time, not its content. Example: touched
            // 10 s ago gives true; touched 40 s ago gives false.
            return System.currentTimeMillis() - last < TimeUnit.SECONDS.toMillis(30)
        }

        fun touchLock() {
            // Rewriting the file refreshes its modification time, which is why the scheduler calls
            // this as a heartbeat while recording.
            runCatching { LOCK.writeText(System.currentTimeMillis().toString()) }
        }

        private fun clearLock() { runCatching { LOCK.delete() } }

        fun clear() { clearLock() }
    }
}
