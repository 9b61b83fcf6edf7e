package com.galrolin.iptv

import java.awt.Canvas
import java.awt.Color
import java.awt.image.BufferedImage
import uk.co.caprica.vlcj.player.base.MarqueePosition

/**
 * Schnittstelle des Wiedergabe-Players.
 */
interface VodPlayerApi {
    /** Zeichenfläche, in die das Video ausgegeben wird. */
    var videoCanvas: Canvas?
    /** Wird aufgerufen, wenn ein VOD zu Ende gespielt ist. */
    var onVodEnded: (() -> Unit)?
    /** Wird aufgerufen, sobald ein Videobild ausgegeben wird. */
    var onVideoOutput: (() -> Unit)?

    /** Initialisiert den Player. true bei Erfolg. */
    fun init(): Boolean

    /**
     * Startet die URL. [startPosMs]>0 startet direkt bei dieser Position.
     * [timeshift] = Live mit Zurückspulen, Ablage in [timeshiftDir].
     */
    fun play(
        url: String,
        isVod: Boolean = false,
        timeshift: Boolean = false,
        timeshiftDir: String? = null,
        startPosMs: Long = 0L,
    )

    fun pause()

    /** Setzt eine pausierte Wiedergabe fort. */
    fun resume()
    fun stop()
    fun release()

    fun seekTo(posMs: Long)
    fun currentPositionMs(): Long
    fun durationMs(): Long

    fun setVolume(v: Int)
    fun setMuted(muted: Boolean)
    fun setBrightness(b: Float)

    /** Aktuelles Videobild als BufferedImage (Screenshot), sonst null. */
    fun snapshot(): BufferedImage?

    fun tonspuren(): List<Spur> = emptyList()
    fun untertitelspuren(): List<Spur> = emptyList()
    /**
     * The defaults are empty lists and no-ops, so players without track support need not override
     * them.
     */
    fun waehleTonspur(id: Int) {}
    fun waehleUntertitel(id: Int) {}

    /** Marquee-OSD über dem Video. */
    fun showOsd(text: String, timeoutMs: Int = 0, position: MarqueePosition = MarqueePosition.BOTTOM, color: Color = Color.WHITE)

    /** OSD-Karte als eine Zeile: Titel, Untertitel und Zusatz, sofern nicht leer. */
    fun showCard(card: VlcPlayer.OsdCard, timeoutMs: Int = 5000) {
        // Blank parts are dropped, so no empty separators appear. For example, title "A", sub ""
        // and extra "B" give "A  ·  B".
        val text = listOfNotNull(card.title.takeIf { it.isNotBlank() }, card.sub.takeIf { it.isNotBlank() },
            card.extra?.takeIf { it.isNotBlank() }).joinToString("  ·  ")
        showOsd(text, timeoutMs)
    }

    /** Logo über dem Video setzen. */
    fun setLogo(path: String?) {}
    /** Relativ springen, höchstens bis zum Anfang. */
    fun seekBy(deltaMs: Long) {
        // The position is only clamped at zero. Going past the end is left to seekTo. At 3000 ms
        // with a delta of -10000, it seeks to 0.
        seekTo((currentPositionMs() + deltaMs).coerceAtLeast(0L))
    }

    /** Blendet das OSD aus. */
    fun hideOsd() {}

    data class Spur(val id: Int, val name: String)
    enum class Bildmodus { ORIGINAL, FUELLEN, RATIO_16_9, RATIO_4_3 }
    fun setzeBildmodus(modus: Bildmodus) {}
}
