package com.galrolin.iptv

import java.awt.SystemTray
import java.awt.TrayIcon
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Erinnerungen an geplante Livesendungen.
 *
 * Ein kleiner Prüf-Thread (alle 30 s) sucht Einträge, deren Feuerzeit erreicht
 * ist, und meldet die Erinnerung über **libnotify (`notify-send`)** bzw. das Tray-Symbol.
 *
 * **Persistenz:** `~/.galrolin-iptv/erinnerungen.json`.
 * Eine Erinnerung gilt für eine bestimmte Programm-Start­zeit (`startMs`) und
 * feuert `VORLAUF_MINUTEN` davor. **Vergangene Erinnerungen werden bereinigt.**
 */
object Erinnerungen {
    const val VORLAUF_MINUTEN = 15

    data class Eintrag(
        val id: String,
        val titel: String,
        val sender: String,
        /** Start der Sendung (epoch ms). */
        val startMs: Long,
    ) {
        /**
         * Fire time is 15 × 60_000 = 900_000 ms before the start, so a show starting at 20:00
         * fires at 19:45.
         */
        val feuerzeitMs: Long get() = startMs - VORLAUF_MINUTEN * 60_000L
    }

    private val datei: File get() = File(System.getProperty("user.home"), ".galrolin-iptv/erinnerungen.json")
    private val eintraege = ConcurrentHashMap<String, Eintrag>()
    private var gestartet = false

    @Synchronized
    fun start() {
        // Only the first call loads the file and starts the thread, guarded by @Synchronized.
        if (gestartet) return
        gestartet = true
        laden()
        thread(isDaemon = true, name = "erinnerungen") {
            while (true) {
                // runCatching keeps the daemon loop alive when a check throws.
                runCatching { pruefen() }
                Thread.sleep(30_000)
            }
        }
    }

    private fun laden() {
        runCatching {
            val f = datei
            // A missing file leaves the map empty.
            if (!f.exists()) return
            val arr = JSONArray(f.readText())
            val jetzt = System.currentTimeMillis()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val e = Eintrag(
                    id = o.getString("id"),
                    titel = o.getString("titel"),
                    sender = o.optString("sender"),
                    startMs = o.getLong("startMs"),
                )
                // Only shows starting after now are loaded, so past entries are dropped on the
                // next save.
                if (e.startMs > jetzt) eintraege[e.id] = e // vergangene gar nicht erst laden
            }
        }
    }

    @Synchronized private fun speichern() {
        runCatching {
            val arr = JSONArray()
            eintraege.values.sortedBy { it.startMs }.forEach { e ->
                arr.put(JSONObject().apply {
                    put("id", e.id); put("titel", e.titel); put("sender", e.sender); put("startMs", e.startMs)
                })
            }
            datei.parentFile?.mkdirs()
            datei.writeText(arr.toString(2))
        }
    }

    /** Alle vorgemerkten Erinnerungen (sortiert nach Start). */
    fun alle(): List<Eintrag> = eintraege.values.sortedBy { it.startMs }

    fun istGeplant(id: String): Boolean = eintraege.containsKey(id)

    /**
     * Erinnerungen umschalten. Rückgabe = tatsächlicher Zustand danach.
     * Wirkungslos, wenn die Feuerzeit schon erreicht ist.
     */
    @Synchronized
    fun umschalten(id: String, titel: String, sender: String, startMs: Long): Boolean {
        // An existing entry is removed whatever its time, so toggling always clears a planned
        // reminder and reports false.
        if (eintraege.remove(id) != null) { speichern(); return false }
        val e = Eintrag(id, titel, sender, startMs)
        // Once the fire time has passed, the entry is not stored and nothing is saved.
        if (e.feuerzeitMs <= System.currentTimeMillis()) return false // schon fast/ganz begonnen
        eintraege[id] = e
        speichern()
        return true
    }

    /** Entfernen aus der Erinnerungsliste. */
    @Synchronized
    fun entfernen(id: String) {
        if (eintraege.remove(id) != null) speichern()
    }

    /**
     * Fällige Erinnerungen feuern, anstehende behalten, vergangene bereinigen.
     * Nachholen nur ein kurzes Fenster (1 min) nach Sendungsbeginn.
     */
    private fun pruefen() {
        val jetzt = System.currentTimeMillis()
        // Due means the fire time is reached and the show started less than one minute ago. An
        // entry first seen later is not announced and stays until the one-hour cleanup.
        val faellig = eintraege.values.filter { it.feuerzeitMs <= jetzt && it.startMs > jetzt - 60_000L }
        faellig.forEach { e ->
            melden("Gleich: ${e.titel}",
                if (e.sender.isNotBlank()) "${e.sender} — Beginn in $VORLAUF_MINUTEN Minuten"
                else "Beginn in $VORLAUF_MINUTEN Minuten")
            eintraege.remove(e.id)
        }
        // Vergangene bereinigen (Sendung ist länger als eine Stunde her).
        val abgelaufen = eintraege.values.filter { it.startMs < jetzt - 3_600_000L }
        // The file is rewritten only when an entry fired or expired.
        if (abgelaufen.isNotEmpty() || faellig.isNotEmpty()) {
            abgelaufen.forEach { eintraege.remove(it.id) }
            speichern()
        }
    }

    /** Desktop-Benachrichtigung: `notify-send` (libnotify) bevorzugt, sonst Tray, sonst Konsole. */
    private fun melden(titel: String, text: String) {
        val linux = System.getProperty("os.name").lowercase().contains("linux")
        if (linux) {
            val ok = runCatching {
                ProcessBuilder("notify-send", "-a", "Galrolin IPTV", "-i", "video-x-generic", titel, text)
                    .redirectErrorStream(true).start().waitFor(3, TimeUnit.SECONDS)
            }.getOrDefault(false)
            // ok is true only if notify-send exits within 3 seconds; otherwise the tray or console
            // is used.
            if (ok) return
        }
        runCatching {
            if (SystemTray.isSupported()) {
                TrayHolder.tray()?.let { it.displayMessage(titel, text, TrayIcon.MessageType.INFO); return }
            }
        }
        println("Erinnerung: $titel — $text") // letzter Ausweg
    }
}
