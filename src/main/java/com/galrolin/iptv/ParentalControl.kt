/*
 * Keeps an on/off flag and a hex digest of the PIN in a per-user preferences node. setPin writes
 * both values, disable clears the digest and the flag, and verify compares digests.
 */
package com.galrolin.iptv

import java.security.MessageDigest
import java.util.prefs.Preferences

/**
 * Optional parental PIN, off by default.
 * Stored as a SHA-256 hash via java.util.prefs, never in plaintext.
 */
object ParentalControl {
    private val prefs get() = Preferences.userRoot().node("com/galrolin/iptv/parental")

    val isEnabled: Boolean get() = prefs.getBoolean("pin_enabled", false)

    private fun hash(pin: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Each digest byte becomes two lowercase hex characters, giving a 64-character string.
        return md.digest(pin.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    fun setPin(pin: String) {
        prefs.put("pin_hash", hash(pin))
        prefs.putBoolean("pin_enabled", true)
    }

    fun disable() {
        prefs.remove("pin_hash")
        prefs.putBoolean("pin_enabled", false)
    }

    /**
     * With no stored hash, as after disable or before any setPin, every PIN fails.
     */
    fun verify(pin: String): Boolean =
        prefs.get("pin_hash", null)?.let { it == hash(pin) } ?: false
}
