/*
 * Keeps the list of recordings as a JSON array in a file in a folder under the user's home
 * directory. load reads and parses the whole file, and save rewrites it in full. add and remove
 * each load the full list, change it in memory and save all of it back, so a change is always
 * written as a complete new file.
 */
package com.galrolin.iptv

import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object RecordingStore {

    /**
     * One stored entry; add and remove match entries by id alone.
     */
    data class Recording(
        val id: String,
        val channelId: String,
        val channelName: String,
        val title: String,
        val startEpoch: Long,
        val endEpoch: Long,
        val source: String,
        val outputPath: String,
        val streamUrl: String
    )

    /**
     * These are getters, so each use rebuilds the path from the user.home property as it reads at
     * that moment.
     */
    private val dir get() = File(System.getProperty("user.home"), ".galrolin-iptv")
    private val file get() = File(dir, "recordings.json")

    fun load(): List<Recording> {
        val f = file
        if (!f.exists()) return emptyList()
        /**
         * Unreadable JSON throws, so add and remove leave the file as it is. An entry that lacks a
         * required field is skipped, so only it is left out of the next save.
         */
        val arr = JSONArray(f.readText())
        /**
         * Entries without source load as "manual", and entries without streamUrl load with an
         * empty string, so both fields are optional in the file.
         */
        return (0 until arr.length()).mapNotNull { i ->
            runCatching {
                val o = arr.getJSONObject(i)
                Recording(
                    id = o.getString("id"),
                    channelId = o.getString("channelId"),
                    channelName = o.getString("channelName"),
                    title = o.getString("title"),
                    startEpoch = o.getLong("startEpoch"),
                    endEpoch = o.getLong("endEpoch"),
                    source = o.optString("source", "manual"),
                    outputPath = o.getString("outputPath"),
                    streamUrl = o.optString("streamUrl", "")
                )
            }.getOrNull()
        }
    }

    fun save(list: List<Recording>) {
        // The folder must exist before the temp file inside it can be written.
        val d = dir; if (!d.exists()) d.mkdirs()
        val arr = JSONArray()
        list.forEach { r ->
            arr.put(
                JSONObject()
                    .put("id", r.id)
                    .put("channelId", r.channelId)
                    .put("channelName", r.channelName)
                    .put("title", r.title)
                    .put("startEpoch", r.startEpoch)
                    .put("endEpoch", r.endEpoch)
                    .put("source", r.source)
                    .put("outputPath", r.outputPath)
                    .put("streamUrl", r.streamUrl)
            )
        }
        val f = file
        // The new content goes to a temp file first; if renaming it over the target fails, it is
        // copied over the target and then deleted.
        val tmp = File(d, "recordings.json.tmp")
        tmp.writeText(arr.toString(2))
        if (!tmp.renameTo(f)) { tmp.copyTo(f, overwrite = true); tmp.delete() }
    }

    fun add(r: Recording) {
        val list = load().toMutableList()
        // Removing first means adding an id that is already stored replaces that entry and moves
        // it to the end instead of adding a duplicate.
        list.removeAll { it.id == r.id }
        list.add(r)
        save(list)
    }

    fun remove(id: String) = save(load().filter { it.id != id })

    /**
     * The first 8 characters of a random UUID are 8 hex digits.
     */
    fun newId(): String = UUID.randomUUID().toString().take(8)
}
