package com.galrolin.iptv

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Persistentes Störungs-Log für den Aufnahme-Daemon, der headless ohne Konsole läuft.
 * Ab ~1 MB wird das Log nach daemon.log.old rotiert; Schreibfehler werden ignoriert.
 */
object DaemonLog {
    private val file = File(System.getProperty("user.home"), ".galrolin-iptv/daemon.log")
    private val old = File(System.getProperty("user.home"), ".galrolin-iptv/daemon.log.old")
    private val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    @Synchronized
    fun log(tag: String, msg: String) {
        runCatching {
            // The size is checked before writing, so the log can pass 1 MB by one line. Only one
            // older generation is kept.
            if (file.exists() && file.length() > 1_000_000) {
                old.delete()
                file.renameTo(old)
            }
            file.parentFile.mkdirs()
            file.appendText("${LocalDateTime.now().format(fmt)} [$tag] $msg\n")
        }
    }
}
