package com.galrolin.iptv

/**
 * Fenster-Callback: setzt VLCs Video-Fenster ("VLC video…") in den Click-Through-Zustand
 * und deaktiviert es.
 *
 * [applied] ist ein Zähler als Einzel-Element-Array, damit der Aufrufer das Ergebnis nach dem
 * Durchlauf auswerten kann.
 */
internal class VlcClickThroughProc(
    private val u32: VlcPlayer.User32Lib,
    private val applied: IntArray,
) : VlcPlayer.WndEnumProc {
    /**
     * Returning true keeps the enumeration going, so every matching VLC window is handled, not
     * just the first.
     */
    override fun callback(hwnd: Long, lParam: Long): Boolean {
        val buf = CharArray(64)
        val n = u32.GetClassNameW(hwnd, buf, 64)
        // Names longer than 64 chars are cut off. A failed lookup (n = 0) gives an empty name that
        // never matches.
        val cls = if (n > 0) String(buf, 0, n) else ""
        if (cls.startsWith("VLC video")) {
            val ex = u32.GetWindowLongW(hwnd, -20 /* GWL_EXSTYLE */)
            // The flags are ORed into the current extended style, so other flags already set stay
            // in place.
            u32.SetWindowLongW(hwnd, -20, ex or (0x20 /* WS_EX_TRANSPARENT */ or 0x80000 /* WS_EX_LAYERED */))
            u32.EnableWindow(hwnd, false)
            // Beleg, dass die Click-Through-Maßnahme am echten Laufzeitfenster
            // gegriffen hat (WS_EX_TRANSPARENT=0x20, EnableWindow=false).
            PlayerLog.log("VLC-Fenster neutralisiert: '$cls' (hwnd=$hwnd ex=0x${u32.GetWindowLongW(hwnd, -20).toString(16)})")
            // This counts the matched windows. The caller reads applied[0] after the enumeration
            // to see whether any were changed.
            applied[0]++
        }
        return true // weiter enumerieren
    }
}
