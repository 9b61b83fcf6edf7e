/*
 * Keeps favorites and recently watched stream ids as comma-separated strings in java.util.prefs,
 * under a node named through ProfileStore.scoped. Every call looks the node up again, so the
 * stored lists follow the current scope.
 */
package com.galrolin.iptv

import java.util.prefs.Preferences

/**
 * Persistenz für Nutzer-Daten (Favoriten, zuletzt gesehene Sender).
 *
 * Liegen über [ProfileStore.scoped] im Knoten des aktiven Profils.
 */
object FavoritesStore {
    private fun prefs(): Preferences =
        Preferences.userRoot().node("com/galrolin/iptv/${ProfileStore.scoped("state")}")

    fun favorites(): Set<String> =
        prefs().get("favorites", "").split(",").filter { it.isNotBlank() }.toSet()

    fun toggle(streamId: String): Set<String> {
        val cur = favorites().toMutableSet()
        // add returns false for an id already present, which is then removed, so each call flips
        // membership.
        if (!cur.add(streamId)) cur.remove(streamId)
        prefs().put("favorites", cur.joinToString(","))
        return cur
    }

    fun recentIds(): List<String> =
        prefs().get("recent_ids", "").split(",").filter { it.isNotBlank() }.take(10)

    fun markWatched(streamId: String): List<String> {
        // Marking a after [b, a] yields [a, b]: the id moves to the front, any earlier copy is
        // dropped, and at most ten stay.
        val cur = (listOf(streamId) + recentIds().filter { it != streamId }).take(10)
        prefs().put("recent_ids", cur.joinToString(","))
        return cur
    }
}
