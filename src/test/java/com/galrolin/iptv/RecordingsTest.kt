/*
 * Checks recording end to end: timers made on the guide screen, recordings by the app's scheduler
 * and by a separate daemon process, retry backoff, tolerant loading of the timer file and the
 * instance lock. Each test starts from an empty timer store and an empty recordings folder. The
 * recording tests use the provider stub's stream, poll until the recording ends and then measure
 * the file with ffprobe.
 */
package com.galrolin.iptv

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class RecordingsTest {
    private val home = File(System.getProperty("user.home"), ".galrolin-iptv")
    private val recDir = File(AppSettings.recordingsDir())

    @BeforeEach fun clean() {
        RecordingStore.save(emptyList()); recDir.deleteRecursively(); recDir.mkdirs(); RecordingEngine.clear()
    }

    /**
     * Polls cond every 200 ms and throws IllegalStateException "timed out" once ms have passed.
     * cond is checked before the deadline, so it can still pass at the last poll.
     */
    private fun waitFor(ms: Long, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(200) }
    }

    /** A due timer of 20 s on a live channel of the provider stub. */
    private fun dueTimer(id: String): File {
        // The timer started 1 s ago, so it is already due, and ends 20 s from now. Its output goes
        // to recDir/<id>.ts.
        val line = ensureStubs()
        val now = System.currentTimeMillis()
        val out = File(recDir, "$id.ts")
        RecordingStore.add(RecordingStore.Recording(id, "101", "Nachrichten 1 HD", "Test", now - 1_000, now + 20_000, "epg",
            out.absolutePath, line.streamUrl("101")))
        return out
    }

    /** The recorded file holds a video stream of several seconds. */
    private fun assertPlayable(f: File) {
        // With csv=p=0, ffprobe prints only the duration in seconds. Empty or non-numeric output
        // counts as 0.0, so a missing or broken file fails the check.
        val p = ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v", "-show_entries", "format=duration", "-of", "csv=p=0", f.path).start()
        val duration = p.inputStream.bufferedReader().readText().trim().toDoubleOrNull() ?: 0.0
        assertTrue(duration > 5, "duration $duration")
    }

    @Test fun `a programme of the chosen channel becomes a timer, timers delete, recorded files play`() = runComposeUiTest {
        // Takes the next whole minute plus three, in ms. At 10:00:30 this gives 10:03:00, so the
        // programme lies in the future.
        val start = (System.currentTimeMillis() / 60_000 + 3) * 60_000
        val fmt = SimpleDateFormat("yyyyMMddHHmmss").apply { timeZone = TimeZone.getTimeZone("UTC") }
        val xml = File(home, "test-guide.xml").apply { parentFile.mkdirs() }
        // Writes one ten-minute XMLTV programme on channel t.de. The &amp; appears on screen as a
        // plain ampersand.
        xml.writeText("""<tv><programme channel="t.de" start="${fmt.format(Date(start))} +0000" stop="${fmt.format(Date(start + 600_000))} +0000"><title>Testsendung &amp; mehr</title></programme></tv>""")
        runBlocking { XmltvEpg.ensureLoaded(xml.toURI().toString(), forceRefresh = true) }
        // The epg id t.de ties this channel to the programme, and directUrl must become the new
        // timer's stream URL.
        val ch = LiveStream(1, "Testkanal", "live", "7", null, "t.de", null, "1").apply { directUrl = "http://127.0.0.1:9/7.ts" }
        val old = File(recDir, "Alt.ts").apply { writeBytes(ByteArray(10)) }
        var played: File? = null
        // This timer has already finished. It must stay stored but not be listed, and it outlives
        // the delete below.
        RecordingStore.add(RecordingStore.Recording("alt", "7", "Testkanal", "Vorbei", start - 7_200_000, start - 3_600_000, "epg", "", ""))
        setContent { RecordingsScreen(DesktopViewModel(), AppState.Ready(emptyList(), listOf(ch))) { f, _, _ -> played = f } }
        onNodeWithText("Testkanal").performClick()
        onNodeWithText("Testsendung & mehr").performClick()
        onNodeWithText("Aufnehmen").performClick()
        val r = RecordingStore.load().last()
        assertEquals(listOf(start, start + 600_000, ch.directUrl, recDir.absolutePath), listOf(r.startEpoch, r.endEpoch, r.streamUrl, File(r.outputPath).parent))
        onNodeWithText("Testkanal · Testsendung & mehr").assertExists()
        onNodeWithText("Testkanal · Vorbei").assertDoesNotExist()                // a finished timer is not listed
        // onNodeWithText needs exactly one match, so only the new timer shows a delete button.
        onNodeWithText("🗑").performClick()
        assertEquals(listOf("alt"), RecordingStore.load().map { it.id })
        // Alt.ts is the only file in recDir, so this is its play button.
        onNodeWithText("▶").performClick()
        assertEquals(old, played)
    }

    @Test fun `the app's scheduler records a due timer into a playable file`() {
        val out = dueTimer("app")
        val vm = DesktopViewModel()
        vm.startScheduler()
        // The second wait outlasts the 20 s timer window, after which the recording must stop by
        // itself.
        waitFor(30_000) { vm.isRecording() }
        waitFor(40_000) { !vm.isRecording() }
        RecordingStore.save(emptyList())
        assertPlayable(out)
    }

    @Test fun `the daemon alone records a due timer into a playable file`() {
        val out = dueTimer("daemon")
        // The daemon gets a home of its own with this timer, so nothing of this JVM records it.
        val dHome = File(System.getProperty("user.home"), "daemon-home").apply { deleteRecursively() }
        // The copy must come before the save below, which empties this same file. copyTo creates
        // the missing parent folders.
        File(home, "recordings.json").copyTo(File(dHome, ".galrolin-iptv/recordings.json"))
        RecordingStore.save(emptyList())
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Runs the same JVM and classpath, but with user.home set to dHome, so the daemon keeps
        // its timers and log under dHome/.galrolin-iptv.
        val p = ProcessBuilder(java, "-Duser.home=$dHome", "-cp", System.getProperty("java.class.path"),
            "com.galrolin.iptv.MainKtKt", "--recording-daemon").redirectErrorStream(true).redirectOutput(File(dHome, "daemon.out")).start()
        val log = File(dHome, ".galrolin-iptv/daemon.log")
        try {
            // The daemon logs this line with the timer id once the end is reached.
            waitFor(60_000) { log.exists() && log.readText().contains("Aufnahme beendet (Ende erreicht): daemon") }
        } finally { p.destroy() }
        assertPlayable(out)
    }

    @Test fun `a failed start is retried only after the backoff, at most MAX_ATTEMPTS times, then leaves others their turn`() = runBlocking {
        val now = System.currentTimeMillis()
        RecordingStore.add(RecordingStore.Recording("bad", "1", "K", "T", now - 1_000, now + 600_000, "epg", File(recDir, "bad.ts").path, "http://127.0.0.1:9/1.ts"))
        val s = RecordingScheduler()
        // Opens the scheduler's private map by reflection so the test can read and rewind it. The
        // map links each timer id to its attempt count and last attempt time.
        @Suppress("UNCHECKED_CAST")
        val attempts = RecordingScheduler::class.java.getDeclaredField("attempts").apply { isAccessible = true }.get(s) as ConcurrentHashMap<String, Pair<Int, Long>>
        // The test expects the port 9 streams not to record. The first tick counts attempt one,
        // and an immediate second tick falls inside the backoff.
        s.tick(); assertEquals(1, attempts["bad"]!!.first)
        s.tick(); assertEquals(1, attempts["bad"]!!.first)
        // A last attempt 30 001 ms ago is past the backoff, so this tick counts attempt two.
        attempts["bad"] = 1 to System.currentTimeMillis() - 30_001
        s.tick(); assertEquals(2, attempts["bad"]!!.first)
        // Eight attempts are at or over the limit, so the tick skips bad and gives zwei its first
        // attempt in the same tick.
        attempts["bad"] = 8 to 0L
        RecordingStore.add(RecordingStore.Recording("zwei", "2", "K", "T", now - 500, now + 600_000, "epg", File(recDir, "zwei.ts").path, "http://127.0.0.1:9/2.ts"))
        s.tick(); assertEquals(8, attempts["bad"]!!.first)
        assertEquals(1, attempts["zwei"]?.first)
        assertFalse(s.isRecording())
    }

    @Test fun `an entry lacking a field costs no other timer, an unreadable file is not overwritten`() {
        val f = File(home, "recordings.json")
        // Entry b lacks every field but id. After removing an id that is not stored, loading still
        // yields a.
        f.writeText("""[{"id":"a","channelId":"7","channelName":"K","title":"T","startEpoch":1,"endEpoch":2,"outputPath":""},{"id":"b"}]""")
        RecordingStore.remove("x")
        assertEquals(listOf("a"), RecordingStore.load().map { it.id })
        // With broken JSON, remove throws and leaves the file's text untouched.
        f.writeText("[{")
        assertThrows(Exception::class.java) { RecordingStore.remove("a") }
        assertEquals("[{", f.readText())
    }

    @Test fun `a fresh lock of another instance blocks a recording, a stale one does not`() {
        val lock = File(home, "recording.lock")
        RecordingEngine.touchLock()
        assertTrue(RecordingEngine.isLocked())
        assertFalse(RecordingEngine().start("http://127.0.0.1:9/1.ts", File(recDir, "x.ts")))
        // Backdated by 31 s, the lock counts as stale.
        lock.setLastModified(System.currentTimeMillis() - 31_000)
        assertFalse(RecordingEngine.isLocked())
    }
}
