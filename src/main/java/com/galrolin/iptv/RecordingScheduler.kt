package com.galrolin.iptv

import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Überwacht Timer zeitgesteuert und startet/stoppt den Aufnahme-Prozess.
 * Framework-unabhängig (kein Web). tick() per Backend-Loop aufrufen.
 */
class RecordingScheduler {
    private val engine = RecordingEngine()
    private var activeId: String? = null
    private val activeFile = File(System.getProperty("user.home"), ".galrolin-iptv/active_recording")

    // Startversuche pro Timer: Anzahl und Zeitpunkt des letzten Versuchs.
    private val attempts = ConcurrentHashMap<String, Pair<Int, Long>>()

    /**
     * tick must run at intervals shorter than 30 s, or the heartbeat lets the lock go stale while
     * recording.
     */
    suspend fun tick() {
        val now = System.currentTimeMillis()
        val recordings = RecordingStore.load()

        // Aktiven beenden wenn Ende erreicht ODER gelöscht
        if (activeId != null) {
            val id = activeId
            val current = recordings.find { it.id == id }
            // A missing or expired timer is stopped first, so it cannot count as dead or be
            // restarted in the same tick.
            if (current == null) stopActive("Timer gelöscht")
            else if (now >= current.endEpoch) stopActive("Ende erreicht")
        }

        // Abgestorbene Aufnahme erkennen → zum Neustart vormerken (Retry-Logik
        // weiter unten übernimmt den Backoff).
        if (activeId != null && !engine.recording) {
            // A recording flag cleared by a VLC error or end event means the stream died. The
            // native player is released and the lock deleted.
            val id = activeId!!
            val current = recordings.find { it.id == id }
            val title = current?.title ?: id
            // Grund für die Diagnose tragen: Stream-Ende / Stream-Fehler
            val reason = engine.deathReason ?: "unbekannt"
            DaemonLog.log("scheduler", "Aufnahme '$title' abgestorben ($reason) — Neustart nach Backoff")
            engine.stop()
            activeId = null
            val (n, _) = attempts[id] ?: (0 to 0L)
            // Counts as a failed attempt stamped now, so the restart waits RETRY_BACKOFF.
            attempts[id] = (n + 1) to now
        }

        // Lock-Heartbeat, solange gerade aufgenommen wird.
        if (activeId != null && engine.recording) RecordingEngine.touchLock()

        if (activeId == null) {
            // Übrig gebliebene Marker-Datei ohne frischen Lock entfernen.
            if (activeFile.exists() && !RecordingEngine.isLocked()) {
                activeFile.delete()
            }
            // Fällig UND noch nicht fertig: bleibt aktiv bis zur expliziten Stopp-Zeit,
            // auch wenn das Event schon gestartet wurde/schon lief (verpasster Anfang
            // oder App-Neustart mitten im Event).
            val candidates = recordings.filter {
                now >= it.startEpoch && now < it.endEpoch && it.streamUrl.isNotBlank()
            }
            // Den am frühesten gestarteten fälligen Timer aufnehmen, der noch Startversuche übrig hat.
            // Attempts are only removed on success, so after 8 failed starts a timer is not started
            // again.
            val due = candidates.filter { (attempts[it.id]?.first ?: 0) < MAX_ATTEMPTS }.minByOrNull { it.startEpoch }
            if (due != null) {
                val (n, lastTry) = attempts[due.id] ?: (0 to 0L)
                // Example: third failure 10 s ago means a 20 s wait remains.
                if (n > 0 && (now - lastTry) < RETRY_BACKOFF) return
                val outputFile = File(due.outputPath)
                // A restart in the middle of an event keeps writing the same file instead of
                // overwriting it.
                val append = outputFile.exists() && outputFile.length() > 0
                DaemonLog.log(
                    "scheduler",
                    "Starte Aufnahme: '${due.title}' (${due.channelName})" +
                        if (append) " [append]" else ""
                )
                // engine.start wartet, bis VLC den Stream öffnet oder scheitert.
                if (engine.start(due.streamUrl, outputFile, append = append)) {
                    activeId = due.id
                    activeFile.writeText(due.id)
                    attempts.remove(due.id)
                } else {
                    attempts[due.id] = (n + 1) to now
                    DaemonLog.log("scheduler", "Start fehlgeschlagen (Versuch ${n + 1}/$MAX_ATTEMPTS): '${due.title}'")
                }
            }
        }
    }

    private fun stopActive(reason: String) {
        val id = activeId
        engine.stop()
        activeId = null
        activeFile.delete()
        DaemonLog.log("scheduler", "Aufnahme beendet ($reason): $id")
    }

    /** Beendet die laufende Aufnahme und gibt die Engine frei. */
    fun stop() { stopActive("Scheduler-Stopp"); engine.release() }

    /** Ob gerade eine Aufnahme läuft. */
    fun isRecording(): Boolean = engine.recording

    companion object {
        // Max. automatische Neustarts pro Timer/Event
        private const val MAX_ATTEMPTS = 8
        // Mindestabstand zwischen zwei Neuversuchen derselben Aufnahme
        private const val RETRY_BACKOFF = 30_000L
    }
}
