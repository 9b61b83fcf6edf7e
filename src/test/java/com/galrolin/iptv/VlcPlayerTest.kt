/*
 * Plays a movie from the provider stub through VlcPlayer into a Canvas inside a visible window. It
 * then stops and plays the movie again, checking that a stopped player restarts and lists more
 * than one audio track.
 */
package com.galrolin.iptv

import java.awt.Canvas
import javax.swing.JFrame
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The VLC player as the players drive it, drawing into the canvas of a real window. */
class VlcPlayerTest {
    /**
     * Polls every 100 ms, for 20 s unless told otherwise.
     */
    private fun waitFor(ms: Long = 20_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(100) }
    }

    @Test fun `a stopped player plays the next title and lists its audio tracks`() {
        val movie = ensureStubs().let { "${it.url}/movie/${it.user}/${it.pass}/201.mp4" }
        val canvas = Canvas()
        val frame = JFrame().apply { add(canvas); setSize(320, 240) }
        val player = VlcPlayer().apply { videoCanvas = canvas }
        try {
            // init runs on the event thread once the frame, and with it the canvas, is showing.
            SwingUtilities.invokeAndWait { frame.isVisible = true; assertTrue(player.init()) }
            player.play(movie, true, false, null, 0L)
            waitFor { player.playing }
            player.stop()
            player.play(movie, true, false, null, 0L)
            waitFor { player.playing && player.tonspuren().size > 1 }
        } finally { player.release(); frame.dispose() }
    }
}
