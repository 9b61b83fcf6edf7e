/*
 * Appends timestamped lines to a log file in the user's home directory and swallows every write
 * error.
 */
package com.galrolin.iptv

import java.io.File
import java.time.LocalTime

// ~/.galrolin-iptv/app.log – wird beim ersten Schreiben gelöscht, wenn größer als 2 MB.
object PlayerLog {
    private val file = File(System.getProperty("user.home"), ".galrolin-iptv/app.log")

    @Volatile
    private var rotateChecked = false

    fun log(msg: String) {
        runCatching {
            // The flag is set before the size check, so the check runs at most once per process,
            // even if it fails.
            if (!rotateChecked) {
                rotateChecked = true
                if (file.exists() && file.length() > 2_000_000) file.delete()
            }
            file.appendText("${LocalTime.now().withNano(0)}  $msg\n")
        }
    }

    fun mark(msg: String) = log("→ $msg")

    fun done(what: String) = log("✓ $what")
}
