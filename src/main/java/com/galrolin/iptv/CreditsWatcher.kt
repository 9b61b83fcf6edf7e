package com.galrolin.iptv

import java.awt.image.BufferedImage
import kotlinx.coroutines.delay

/**
 * Erkennt am schwarzen Endtitel (Abspann) eines Films, dass er zu Ende geht, und
 * meldet das über [onCreditsDetected].
 *
 * Gemessen wird, ob das Bild über mehrere Samples hinweg (a) nahezu schwarz ist UND
 * (b) ruhig (keine Szenenbewegung) ist — das ist die Signatur eines Abspanns, im
 * Gegensatz zu einer dunklen Szene.
 * Die Erkennung läuft nur, wenn laut Film-Länge + Zeitstempel höchstens [ACTIVE_WINDOW_MS]
 * übrig sind. Feuert höchstens EINMAL.
 *
 * Nutzt [VodPlayerApi.snapshot] für die Einzelbilder.
 */
class CreditsWatcher(
    private val player: VodPlayerApi,
    private val onCreditsDetected: () -> Unit
) {
    @Volatile private var stopped = false
    private var fired = false
    private var streak = 0
    private var prev: BufferedImage? = null

    suspend fun run() {
        while (!stopped) {
            delay(SAMPLE_INTERVAL_MS)
            // stop() may have been called during the delay, so the flag is checked again before
            // any player call.
            if (stopped || fired) return
            val duration = player.durationMs()
            // A duration of zero or less makes the remaining time meaningless, so the sample is
            // skipped without touching streak or prev.
            if (duration <= 0) continue
            val remaining = duration - player.currentPositionMs()
            if (remaining > ACTIVE_WINDOW_MS) continue   // mitten im Film: nicht prüfen
            // A missing snapshot skips this sample. Streak and the previous frame are kept.
            val bmp = player.snapshot() ?: continue
            val (avg, motion) = analyze(bmp, prev)
            // prev is replaced even for bright frames, so motion always compares two consecutive
            // snapshots about 2.5 s apart. The first frame reports motion 1, which resets the
            // streak. Detection therefore needs at least three snapshots, about 7.5 s, inside the
            // window.
            prev = bmp
            if (avg < DARK_THRESHOLD && motion < QUIET_THRESHOLD) {
                streak++
                if (streak >= REQUIRED_STREAK && !fired) {
                    fired = true
                    onCreditsDetected()
                    return
                }
            } else {
                streak = 0
            }
        }
    }

    fun stop() { stopped = true; prev = null }

    /** Returns Pair(mittlere Helligkeit 0..1, mittlere Änderung zum Vorbild 0..1). */
    private fun analyze(bmp: BufferedImage, prevBmp: BufferedImage?): Pair<Float, Float> {
        val w = bmp.width; val h = bmp.height
        val n = w * h
        val px = IntArray(n)
        bmp.getRGB(0, 0, w, h, px, 0, w)
        var lum = 0.0
        for (p in px) {
            val r = (p shr 16) and 0xFF
            val g = (p shr 8) and 0xFF
            val b = p and 0xFF
            lum += 0.299 * r + 0.587 * g + 0.114 * b
        }
        // Example: every pixel at (40,40,40) gives 40/255 ≈ 0.157, just under DARK_THRESHOLD.
        val avg = (lum / (n * 255.0)).toFloat()
        // A missing or differently sized previous frame counts as full motion, so that sample can
        // never extend the streak.
        if (prevBmp == null || prevBmp.width != w || prevBmp.height != h) return avg to 1f
        val pp = IntArray(n)
        prevBmp.getRGB(0, 0, w, h, pp, 0, w)
        var diff = 0.0
        for (i in 0 until n) {
            val a = px[i]; val b = pp[i]
            val dr = ((a shr 16) and 0xFF) - ((b shr 16) and 0xFF)
            val dg = ((a shr 8) and 0xFF) - ((b shr 8) and 0xFF)
            val db = (a and 0xFF) - (b and 0xFF)
            diff += kotlin.math.abs(dr) + kotlin.math.abs(dg) + kotlin.math.abs(db)
        }
        // Normalised to 0..1. Every channel of every pixel changing by 31 gives 31/255 ≈ 0.12, the
        // quiet limit.
        return avg to (diff / (n * 3 * 255.0)).toFloat()
    }

    private companion object {
        const val SAMPLE_INTERVAL_MS = 2500L
        const val DARK_THRESHOLD = 0.16f        // mittlere Helligkeit unter ~40/255 ≈ "schwarz"
        const val QUIET_THRESHOLD = 0.12f       // wenig zeitliche Änderung = ruhiger Schriftzug
        const val REQUIRED_STREAK = 2           // mehrfach konsistent schwarz (kein 1-Frame-Blitz)
        const val ACTIVE_WINDOW_MS = 180_000L   // erst in den letzten 3 Minuten prüfen
    }
}
