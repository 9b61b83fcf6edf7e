/*
 * Switches one shared window in and out of exclusive full-screen on its screen device, and while
 * full-screen shows a small always-on-top strip with minimize and close buttons. Each public
 * action reads the window on the calling thread, then queues its work on the Swing event thread,
 * where the device lookup, the full-screen change and the strip are handled. The strip lives in a
 * single field, and showing a new one first disposes the old one. Nothing happens until window has
 * been set.
 */
package com.galrolin.iptv

import java.awt.Color
import java.awt.FlowLayout
import java.awt.Frame
import java.awt.GraphicsDevice
import java.awt.Window
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JWindow
import javax.swing.SwingUtilities

object FullscreenController {
    /**
     * Volatile because actions may read it from threads other than the one that assigns it.
     */
    @Volatile var window: Window? = null
    private var controlsWindow: JWindow? = null

    fun toggle() {
        // Read once into a local so the queued task uses this window even if the field changes
        // before it runs.
        val w = window
        if (w == null) { PlayerLog.log("toggle ABGEBROCHEN: window==null!"); return }
        SwingUtilities.invokeLater {
            val gd = w.graphicsConfiguration?.device
            if (gd == null) { PlayerLog.log("toggle ABGEBROCHEN: kein GraphicsDevice!"); return@invokeLater }
            PlayerLog.mark("toggle fullscreen (jetzt=${if (gd.fullScreenWindow == null) "aus->an" else "an->aus"})")
            try {
                // A null fullScreenWindow means the device is not in full-screen, so this branch
                // enters it and only then adds the strip.
                if (gd.fullScreenWindow == null) { gd.fullScreenWindow = w; showControls(gd) }
                else { gd.fullScreenWindow = null; hideControls() }
            } catch (e: Throwable) { PlayerLog.log("toggle FEHLER: ${e.javaClass.simpleName} ${e.message}") }
            PlayerLog.done("toggle fullscreen")
        }
    }

    /** Echte Vollbild-Abfrage. Ohne Fenster: false. */
    fun isFullscreen(): Boolean {
        val w = window ?: return false
        val gd = w.graphicsConfiguration?.device ?: return false
        return gd.fullScreenWindow != null
    }

    /** Minimiert das Fenster. */
    fun minimize() {
        val w = window ?: return
        SwingUtilities.invokeLater {
            val gd = w.graphicsConfiguration?.device
            if (gd != null && gd.fullScreenWindow != null) gd.fullScreenWindow = null
            hideControls()
            if (w is Frame) w.state = Frame.ICONIFIED
        }
    }

    /** Verlaesst den Vollbildmodus und blendet die Bedienknoepfe aus. */
    fun exit() {
        val w = window ?: return
        SwingUtilities.invokeLater {
            val gd = w.graphicsConfiguration?.device ?: return@invokeLater
            if (gd.fullScreenWindow != null) gd.fullScreenWindow = null
            hideControls()
        }
    }

    /** Schliesst das Fenster und beendet die App. */
    fun close() {
        val w = window ?: return
        SwingUtilities.invokeLater {
            val gd = w.graphicsConfiguration?.device
            if (gd != null && gd.fullScreenWindow != null) gd.fullScreenWindow = null
            hideControls()
            w.dispose()
            // Ends the whole process with status 0 right after the window is disposed.
            kotlin.system.exitProcess(0)
        }
    }

    private fun showControls(gd: GraphicsDevice) {
        // Disposes any earlier strip first, so repeated toggles never leave two button windows
        // open.
        hideControls()
        val jw = JWindow()
        jw.isAlwaysOnTop = true
        val panel = JPanel(FlowLayout(FlowLayout.RIGHT, 4, 4))
        panel.background = Color(17, 23, 42, 204)
        val min = JButton("—"); min.isFocusable = false; min.isBorderPainted = false
        min.foreground = Color(232, 238, 252); min.background = Color(17, 23, 42)
        min.addActionListener { minimize() }
        val close = JButton("✕"); close.isFocusable = false; close.isBorderPainted = false
        close.foreground = Color(255, 107, 107); close.background = Color(17, 23, 42)
        close.addActionListener { FullscreenController.close() }
        panel.add(min); panel.add(close)
        jw.contentPane.add(panel)
        jw.pack()
        jw.focusableWindowState = false      // stiehlt nie den Fokus vom Player
        jw.isAutoRequestFocus = false
        val b = gd.defaultConfiguration.bounds
        // Puts the strip 12 pixels in from the top-right corner: on a 1920-wide screen at x=0 with
        // an 80-wide strip, x becomes 1828 and y becomes 12.
        jw.setLocation(b.x + b.width - jw.width - 12, b.y + 12)
        jw.isVisible = true
        controlsWindow = jw
    }

    private fun hideControls() {
        // With no strip open this does nothing, so callers may call it unconditionally.
        controlsWindow?.dispose()
        controlsWindow = null
    }
}
