/*
 * Downloads video files over HTTP into a folder in the user's home directory, with resume support,
 * and keeps a Compose-observable list of download entries that is saved as JSON in Java
 * preferences. start and resume reset or add an entry, save the list and launch runDownload on an
 * IO scope. runDownload streams into a ".part" file using a Range request, reports progress into
 * the list and renames the file when it is complete. pause and delete cancel the job, and the read
 * loop also checks the per-id paused flag between reads. load clears the list before rebuilding
 * it, so it belongs before any start, or running entries are dropped.
 */
package com.galrolin.iptv

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.prefs.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object VodDownloader {
    /**
     * SupervisorJob keeps one failed download from cancelling the others on the same scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val jobs = ConcurrentHashMap<String, Job>()
    /**
     * True makes the read loop of that id save the list and return, and makes the catch block
     * leave the entry's status alone.
     */
    private val paused = ConcurrentHashMap<String, Boolean>()

    val items: SnapshotStateList<DownloadItem> = mutableStateListOf()

    fun downloadsDir(): File = File(System.getProperty("user.home"), ".galrolin-iptv/downloads")

    fun load() {
        // A missing key or unparsable JSON returns early and leaves the current list untouched.
        val json = Preferences.userRoot().node("com/galrolin/iptv/downloads").get("items_json", null) ?: return
        val arr = runCatching { JSONArray(json) }.getOrNull() ?: return
        items.clear()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // A missing status loads as "error", and the empty string that persist writes for a
            // null error loads back as null.
            items.add(DownloadItem(
                id = o.getString("id"),
                title = o.getString("title"),
                url = o.getString("url"),
                fileName = o.getString("fileName"),
                totalBytes = o.optLong("total", 0L),
                downloadedBytes = o.optLong("downloaded", 0L),
                status = o.optString("status", "error"),
                error = o.optString("error").ifBlank { null },
            ))
        }
    }

    private fun prefs() = Preferences.userRoot().node("com/galrolin/iptv/downloads")

    private fun persist() {
        val arr = JSONArray()
        for (d in items) {
            arr.put(JSONObject()
                .put("id", d.id)
                .put("title", d.title)
                .put("url", d.url)
                .put("fileName", d.fileName)
                .put("total", d.totalBytes)
                .put("downloaded", d.downloadedBytes)
                .put("status", d.status)
                .put("error", d.error ?: ""))
        }
        prefs().put("items_json", arr.toString())
    }

    /**
     * Locks on the list so index lookup and replacement happen together; an unknown id changes
     * nothing.
     */
    private fun update(id: String, transform: (DownloadItem) -> DownloadItem) = synchronized(items) {
        val idx = items.indexOfFirst { it.id == id }
        if (idx >= 0) items[idx] = transform(items[idx])
    }

    fun start(id: String, title: String, url: String, ext: String) {
        // Completed entries and ids that already have a job entry are ignored.
        if (items.any { it.id == id && it.status == "complete" }) return
        if (jobs.containsKey(id)) return
        // For example id "42" with ext "mp4" gives "42.mp4", and the download goes to
        // "42.mp4.part" until it finishes.
        val fileName = "$id.$ext"
        paused[id] = false
        val existing = items.indexOfFirst { it.id == id }
        if (existing >= 0) {
            update(id) { it.copy(status = "running", error = null) }
        } else {
            items.add(DownloadItem(id, title, url, fileName, 0L, 0L, "running"))
        }
        persist()
        jobs[id] = scope.launch { runDownload(id) }
    }

    private suspend fun runDownload(id: String) {
        val dir = downloadsDir()
        dir.mkdirs()
        val item = items.firstOrNull { it.id == id } ?: return
        val tempFile = File(dir, item.fileName + ".part")
        val target = File(dir, item.fileName)
        var raf: RandomAccessFile? = null
        try {
            // The size of an existing partial file is the resume offset: 1000 bytes on disk sends
            // "bytes=1000-".
            var startFrom = if (tempFile.exists()) tempFile.length() else 0L
            var conn = (URL(item.url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 30_000
                instanceFollowRedirects = true
                setRequestProperty("Range", "bytes=$startFrom-")
                setRequestProperty("User-Agent", "GalrolinIPTV/1.5.0 (okhttp)")
            }
            var code = conn.responseCode
            val resumed = code == 206 && startFrom > 0L

            // On a resume, the total comes from the Content-Range header after the slash, so
            // "bytes 1000-4999/5000" gives 5000. Otherwise it is the Content-Length, or -1 when
            // that is unknown or not positive.
            val total: Long = (if (resumed) {
                conn.getHeaderField("Content-Range")?.substringAfter("/")?.toLongOrNull()
            } else null) ?: (conn.contentLength.toLong().takeIf { it > 0L } ?: -1L)

            // Server ignored the range request: discard the partial file and start over
            if (code == 200 && startFrom > 0L) {
                tempFile.delete(); conn.disconnect()
                startFrom = 0L
                conn = (URL(item.url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000
                    readTimeout = 30_000
                    setRequestProperty("Range", "bytes=0-")
                    setRequestProperty("User-Agent", "GalrolinIPTV/1.5.0 (okhttp)")
                }
                code = conn.responseCode
            }

            // An error reply leaves the .part file as it is, so a later resume keeps its bytes.
            if (code >= 400) throw IOException("HTTP $code")
            val file = RandomAccessFile(tempFile, "rw")
            raf = file
            // A 206 reply appends at the offset. Any other reply below 400 truncates the file and
            // writes from the start.
            if (code == 206) file.seek(startFrom) else file.setLength(0L)
            update(id) { it.copy(totalBytes = total, downloadedBytes = startFrom) }
            conn.inputStream.use { inp ->
                val buf = ByteArray(65536)
                var downloaded = startFrom
                var lastUiUpdate = 0L
                while (true) {
                    // Pausing keeps the .part file so the download can be resumed later. Pause and
                    // delete cancel the job, which a blocking read never notices, so it is checked here.
                    if (paused[id] == true || !currentCoroutineContext().isActive) {
                        persist()
                        return
                    }
                    val read = inp.read(buf)
                    if (read < 0) {
                        update(id) { it.copy(downloadedBytes = downloaded) }
                        break
                    }
                    file.write(buf, 0, read)
                    downloaded += read
                    val now = System.currentTimeMillis()
                    // Progress goes into the list at most once every 250 ms. The exact count is
                    // written when the stream ends.
                    if (now - lastUiUpdate >= 250L) {
                        update(id) { it.copy(downloadedBytes = downloaded) }
                        lastUiUpdate = now
                    }
                }
            }
            file.close()
            raf = null

            // An empty result is deleted and marked as an error. A file shorter than a known total
            // stays as ".part", so a later resume continues from its length. For example, 4000 of
            // 5000 bytes gives "Unvollständig: 4000 von 5000 Bytes".
            val actual = tempFile.length()
            if (actual <= 0L) {
                tempFile.delete()
                update(id) { it.copy(downloadedBytes = 0L, status = "error", error = "Server lieferte keine Daten (0 Bytes)") }
                persist()
                return
            }
            if (total > 0L && actual < total) {
                update(id) { it.copy(downloadedBytes = actual, status = "error", error = "Unvollständig: $actual von $total Bytes") }
                persist()
                return
            }
            // Only a complete file reaches this point; its final length becomes the downloaded
            // count.
            tempFile.renameTo(target)
            update(id) { it.copy(downloadedBytes = target.length(), status = "complete", error = null) }
            persist()
        } catch (e: Exception) {
            // A pause or a cancelled job keeps the status set by pause or delete. Any other
            // failure records the exception message as the error.
            if (paused[id] != true) {
                val wasCancelled = jobs[id]?.isCancelled == true
                if (!wasCancelled) {
                    update(id) { it.copy(status = "error", error = e.message) }
                    persist()
                }
            }
        } finally {
            raf?.close()
            // Clearing the job entry lets start or resume launch this id again; an entry that a
            // later start or resume put there is left alone.
            jobs.remove(id, currentCoroutineContext()[Job])
        }
    }

    fun pause(id: String) {
        // The flag is set before cancelling so the loop and the catch block treat the stop as a
        // pause and not as an error.
        paused[id] = true
        update(id) { it.copy(status = "paused") }
        jobs[id]?.cancel()
        // Removing the entry right away lets resume launch a new job for this id even before the
        // old coroutine has finished.
        jobs.remove(id)
    }

    fun resume(id: String) {
        val item = items.firstOrNull { it.id == id } ?: return
        // A complete entry, or an id whose job is still active, is not started again.
        if (item.status == "complete") return
        // A running job means this id is already downloading.
        if (jobs[id]?.isActive == true) return
        paused[id] = false
        update(id) { it.copy(status = "running", error = null) }
        persist()
        jobs[id] = scope.launch { runDownload(id) }
    }

    fun delete(id: String) {
        jobs[id]?.cancel()
        jobs.remove(id)
        // The entry and both files are removed, so a later start for this id begins with no saved
        // bytes.
        paused.remove(id)
        val item = items.firstOrNull { it.id == id }
        synchronized(items) { items.removeAll { it.id == id } }
        persist()
        if (item != null) {
            val dir = downloadsDir()
            File(dir, item.fileName).delete()
            File(dir, item.fileName + ".part").delete()
        }
    }

    /**
     * Returns a file only for an entry marked complete whose file still exists on disk; any other
     * case gives null.
     */
    fun localFile(id: String): File? {
        val d = items.firstOrNull { it.id == id } ?: return null
        if (d.status != "complete") return null
        val f = File(downloadsDir(), d.fileName)
        return if (f.exists()) f else null
    }

}
