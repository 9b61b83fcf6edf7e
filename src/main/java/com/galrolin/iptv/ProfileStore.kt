package com.galrolin.iptv

import java.util.UUID
import java.util.prefs.Preferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Profiles with their own favourites, watchlist, resume positions and list settings, and the line
 * each one is bound to. Stored with java.util.prefs like the other stores.
 */
object ProfileStore {
    private fun prefs(): Preferences = Preferences.userRoot().node("com/galrolin/iptv/profiles")

    /** Id of the active profile, null when none is active. */
    fun activeId(): String? = prefs().get("active", null)

    /** Preferences path for [name] of the active profile; with no active profile the plain name. */
    fun scoped(name: String): String = activeId()?.let { "profile/$it/$name" } ?: name

    fun list(): List<Profile> {
        val arr = runCatching { JSONArray(prefs().get("list", "[]")) }.getOrDefault(JSONArray())
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Profile(o.getString("id"), o.getString("name"), o.optLong("color", 0xFFFFC94D))
        }
    }

    private fun save(list: List<Profile>) {
        val arr = JSONArray()
        list.forEach { arr.put(JSONObject().put("id", it.id).put("name", it.name).put("color", it.color)) }
        prefs().put("list", arr.toString())
    }

    fun create(name: String, color: Long): Profile {
        val p = Profile(UUID.randomUUID().toString().take(8), name, color)
        save(list() + p)
        return p
    }

    /** Makes [id] the active profile; null switches back to no profile. */
    fun setActive(id: String?) {
        if (id == null) prefs().remove("active") else prefs().put("active", id)
    }

    /** Removes the profile, its line binding and its stored data. */
    fun delete(id: String) {
        if (activeId() == id) setActive(null)
        save(list().filter { it.id != id })
        setLineKey(id, null)
        val root = Preferences.userRoot()
        if (root.nodeExists("com/galrolin/iptv/profile/$id")) root.node("com/galrolin/iptv/profile/$id").removeNode()
    }

    /** Key ([CredStore.Creds.key]) of the line bound to the profile, null for none. */
    fun lineKey(profileId: String): String? = prefs().get("line:$profileId", null)

    fun setLineKey(profileId: String, key: String?) {
        if (key == null) prefs().remove("line:$profileId") else prefs().put("line:$profileId", key)
    }
}
