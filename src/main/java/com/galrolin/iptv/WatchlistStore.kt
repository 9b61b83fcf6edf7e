/*
 * Keeps the watchlist as one JSON array string under the key "watchlist", in a java.util.prefs
 * node whose path goes through ProfileStore.scoped, so each profile sees its own list. Every
 * change reads the whole list, edits it and writes it back, and returns the list it stored.
 */
package com.galrolin.iptv

import java.util.prefs.Preferences
import org.json.JSONArray
import org.json.JSONObject

/** Watchlist of movies and series, in the active profile's node (see [ProfileStore.scoped]). */
object WatchlistStore {
    private fun prefs(): Preferences =
        Preferences.userRoot().node("com/galrolin/iptv/${ProfileStore.scoped("state")}")

    fun items(): List<WatchItem> {
        // A missing key reads as an empty array, and a stored value that fails to parse is treated
        // as empty rather than thrown.
        val arr = runCatching { JSONArray(prefs().get("watchlist", "[]")) }.getOrDefault(JSONArray())
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // A poster saved as an empty string comes back as null, and a missing title reads as
            // empty. A missing kind or id still throws, because getString runs outside the
            // runCatching.
            WatchItem(o.getString("kind"), o.getString("id"), o.optString("title"), o.optString("poster").ifBlank { null })
        }
    }

    private fun save(list: List<WatchItem>): List<WatchItem> {
        val arr = JSONArray()
        list.forEach { arr.put(JSONObject().put("kind", it.kind).put("id", it.id).put("title", it.title).put("poster", it.poster ?: "")) }
        prefs().put("watchlist", arr.toString())
        return list
    }

    /** Adds the item, or removes it when the same kind and id are already listed. */
    fun toggle(item: WatchItem): List<WatchItem> {
        val cur = items()
        // Entries match on kind and id only. Toggling an item whose id is already listed removes
        // the entry even if its title or poster differ.
        return save(if (cur.any { it.kind == item.kind && it.id == item.id }) cur.filterNot { it.kind == item.kind && it.id == item.id } else cur + item)
    }

    /**
     * Removes every entry with that kind and id. It still rewrites the list when nothing matched.
     */
    fun remove(kind: String, id: String): List<WatchItem> = save(items().filterNot { it.kind == kind && it.id == id })

    fun clear(): List<WatchItem> = save(emptyList())
}
