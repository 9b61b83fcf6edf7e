/*
 * Runs VodDownloader against a local HTTP server that serves a fixed random file slowly enough to
 * pause mid-transfer. The server records every Range header so a test can check what a resume
 * asked for, and a volatile flag makes it refuse resumes. Each test starts from an empty download
 * list and waits through polling helpers. Together the tests cover pause, resume, completion,
 * playing and deleting through the screen, the exact resume offset, and a refused resume followed
 * by a burst of calls.
 */
package com.galrolin.iptv

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class DownloadsTest {
    companion object {
        /**
         * Seed 1 gives the same bytes on every run. 3 shl 20 is 3,145,728 bytes.
         */
        val data = Random(1).nextBytes(3 shl 20)
        /**
         * A thread-safe list, because the server's handler threads add to it while the test thread
         * reads and clears it.
         */
        val ranges = CopyOnWriteArrayList<String>()
        @Volatile var refuseResume = false
        // Serves [data] slowly (64 KiB every 20 ms) and answers "Range: bytes=N-" with 206, or 503 if refused.
        val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/movie.mp4") { ex ->
                val range = ex.requestHeaders.getFirst("Range") ?: ""
                ranges += range
                // A request without a Range header, or with one not of the form bytes=N-, counts
                // as starting at 0.
                val from = range.removePrefix("bytes=").removeSuffix("-").toIntOrNull() ?: 0
                if (from > 0 && refuseResume) { ex.sendResponseHeaders(503, -1); ex.close(); return@createContext }
                if (from > 0) ex.responseHeaders.add("Content-Range", "bytes $from-${data.size - 1}/${data.size}")
                // The body length is the remaining bytes. At 64 KiB every 20 ms, the whole file is
                // 48 chunks, so it takes about a second.
                ex.sendResponseHeaders(if (from > 0) 206 else 200, (data.size - from).toLong())
                // Write errors are swallowed, since the client may close the connection on a pause
                // partway through.
                runCatching { ex.responseBody.use { out ->
                    for (i in from until data.size step 65536) { out.write(data, i, minOf(65536, data.size - i)); out.flush(); Thread.sleep(20) }
                } }
            }
            start()
        }
        val url = "http://127.0.0.1:${server.address.port}/movie.mp4"
        @JvmStatic @AfterAll fun stop() = server.stop(0)
    }

    /**
     * Copies the list with toList before deleting, because delete changes VodDownloader.items
     * while it is being walked.
     */
    @BeforeEach fun clean() = VodDownloader.items.toList().forEach { VodDownloader.delete(it.id) }

    private fun item(id: String) = VodDownloader.items.single { it.id == id }

    /**
     * Polls every 50 ms and fails with "timed out" once ms milliseconds have passed without cond
     * holding.
     */
    private fun waitFor(ms: Long = 20_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(50) }
    }

    @Test fun `a download pauses, resumes, completes, plays and is deleted with its file from the screen`() = runComposeUiTest {
        var played: Triple<File, String, String>? = null
        setContent { DownloadsScreen(DesktopViewModel()) { f, t, id -> played = Triple(f, t, id) } }
        VodDownloader.start("m1", "Testfilm", url, "mp4")
        // Waiting for the first bytes makes sure the pause hits a running transfer.
        waitUntil(timeoutMillis = 10_000) { item("m1").downloadedBytes > 0 }
        onNodeWithText("Pausieren").performClick()
        // No wait comes before this check, so pausing must set the status at once.
        assertEquals("paused", item("m1").status)
        onNodeWithText("Fortsetzen").performClick()
        waitUntil(timeoutMillis = 20_000) { item("m1").status == "complete" }
        onNodeWithText("▶").performClick()
        val file = File(VodDownloader.downloadsDir(), "m1.mp4")
        // The play callback must receive the absolute path of the finished file together with its
        // title and id.
        assertEquals(Triple(file.absoluteFile, "Testfilm", "m1"), played)
        onNodeWithText("🗑").performClick()
        // The trash button asks for confirmation, and the item and its file go only after
        // "Löschen".
        onNodeWithText("Löschen").performClick()
        assertTrue(VodDownloader.items.isEmpty())
        assertFalse(file.exists())
    }

    @Test fun `a resumed download asks only for the missing bytes and ends with the whole file`() {
        VodDownloader.start("m2", "Testfilm 2", url, "mp4")
        waitFor { item("m2").downloadedBytes > 0 }
        VodDownloader.pause("m2")
        // Gives the transfer time to stop writing, so the .part length read next no longer
        // changes.
        Thread.sleep(500)
        val part = File(VodDownloader.downloadsDir(), "m2.mp4.part").length()
        // A size strictly between 0 and the full length shows the download stopped midway.
        assertTrue(part in 1 until data.size)
        ranges.clear()
        VodDownloader.resume("m2")
        waitFor { item("m2").status == "complete" }
        // Exactly one request, starting at the byte count in the .part file. So a resume neither
        // starts over nor fetches twice.
        assertEquals(listOf("bytes=$part-"), ranges)
        assertArrayEquals(data, File(VodDownloader.downloadsDir(), "m2.mp4").readBytes())
    }

    @Test fun `a refused resume keeps the bytes, a quick or second resume runs one download`() {
        val part = File(VodDownloader.downloadsDir(), "m3.mp4.part")
        VodDownloader.start("m3", "Testfilm 3", url, "mp4")
        waitFor { item("m3").downloadedBytes > 0 }
        VodDownloader.pause("m3")
        Thread.sleep(500)
        val kept = part.length()
        refuseResume = true
        VodDownloader.resume("m3")
        // The server answers the resume with 503, and the item must end in "error".
        waitFor { item("m3").status == "error" }
        refuseResume = false
        // The refused resume must leave the partial file exactly as long as before.
        assertEquals(kept, part.length())
        // A quick resume, pause, resume, resume sequence must still end in one finished download.
        VodDownloader.resume("m3"); VodDownloader.pause("m3"); VodDownloader.resume("m3"); VodDownloader.resume("m3")
        waitFor { item("m3").status == "complete" }
        // The extra 1.5 s lets a duplicate transfer show up by changing the status or the file.
        // The checks expect it stayed complete and byte for byte equal to the data.
        Thread.sleep(1500)
        assertEquals("complete", item("m3").status)
        assertArrayEquals(data, File(VodDownloader.downloadsDir(), "m3.mp4").readBytes())
    }
}
