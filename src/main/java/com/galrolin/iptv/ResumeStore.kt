/*
 * Stores playback resume points in Java Preferences under a node named through
 * ProfileStore.scoped. It keeps a single position per key, and for each series the last episode
 * played with its position. A point at or past 95% of the duration is removed instead of saved.
 */
package com.galrolin.iptv

import java.util.prefs.Preferences

object ResumeStore {
    private fun prefs() =
        Preferences.userRoot().node("com/galrolin/iptv/" + ProfileStore.scoped("resume"))

    fun position(key: String): Long = prefs().getLong(key, 0L)

    fun save(key: String, posMs: Long, durationMs: Long) {
        // With durationMs 60000 the threshold is 57000, so posMs 57000 removes the key and posMs
        // 56999 is stored.
        val nearEnd = durationMs > 0 && posMs > 0 && posMs >= durationMs * 95 / 100
        if (nearEnd) prefs().remove(key) else prefs().putLong(key, posMs)
    }

    // Per-series: remember which episode + position was last played.
    fun saveSeriesLast(seriesId: String, epId: String, posMs: Long, durationMs: Long) {
        val nearEnd = durationMs > 0 && posMs > 0 && posMs >= durationMs * 95 / 100
        // The value is stored as "epId|posMs".
        if (nearEnd) prefs().remove("slast:$seriesId")
        else prefs().put("slast:$seriesId", "$epId|$posMs")
    }

    fun seriesLast(seriesId: String): Pair<String, Long>? {
        val v = prefs().get("slast:$seriesId", null) ?: return null
        val i = v.indexOf('|')
        // A value with no '|' or an empty episode id gives null, and so does a position that does
        // not parse as a Long.
        if (i <= 0) return null
        return v.substring(i + 1).toLongOrNull()?.let { v.substring(0, i) to it }
    }

    fun clear(key: String) { prefs().remove(key) }
}
