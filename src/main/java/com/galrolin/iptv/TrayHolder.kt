/*
 * Lazily builds one shared tray icon, a 16×16 yellow circle, and adds it to the system tray.
 */
package com.galrolin.iptv

import java.awt.Color
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.image.BufferedImage

// Geteiltes Tray-Icon; wird beim ersten Aufruf angelegt, null wenn das nicht klappt.
internal object TrayHolder {
    private var icon: TrayIcon? = null
    /**
     * Synchronized, so concurrent first calls add only one icon; a failure returns null, stores
     * nothing and is retried later.
     */
    @Synchronized fun tray(): TrayIcon? {
        icon?.let { return it }
        return runCatching {
            val img = BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB).apply {
                val g = createGraphics()
                g.color = Color(0xFF, 0xC9, 0x4D)
                g.fillOval(2, 2, 12, 12)
                g.dispose()
            }
            TrayIcon(img, "Media Player").apply {
                isImageAutoSize = true
                SystemTray.getSystemTray().add(this)
            }.also { icon = it }
        }.getOrNull()
    }
}
