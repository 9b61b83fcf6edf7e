package com.galrolin.iptv

import java.io.File
import java.util.prefs.Preferences
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AppStartTest {
    @Test
    fun demoModeReachesReadyWithTheDemoChannels() {
        val vm = DesktopViewModel()
        vm.startDemoMode()
        val s = vm.state as AppState.Ready
        assertEquals(listOf(DemoChannels.CATEGORY_ID), s.categories.map { it.id })
        assertEquals(10, s.channels.size)
        assertTrue(s.channels.all { vm.streamUrlFor(it)!!.startsWith("https://") })
    }

    @Test
    fun profilesKeepFavouritesAndWatchlistsApart() {
        Preferences.userRoot().node("com/galrolin/iptv").removeNode()
        val a = ProfileStore.create("Anna", 0xFFFFC94D)
        val b = ProfileStore.create("Ben", 0xFF8FA3C8)
        ProfileStore.setActive(a.id)
        FavoritesStore.toggle("101")
        WatchlistStore.toggle(WatchItem("movie", "201", "Film", null))
        ProfileStore.setActive(b.id)
        assertEquals(emptySet<String>(), FavoritesStore.favorites())
        assertEquals(emptyList<WatchItem>(), WatchlistStore.items())
        FavoritesStore.toggle("102")
        ProfileStore.setActive(a.id)
        assertEquals(setOf("101"), FavoritesStore.favorites())
        assertEquals(listOf("201"), WatchlistStore.items().map { it.id })
        ProfileStore.delete(a.id)
        assertEquals(listOf(b.id), ProfileStore.list().map { it.id })
        assertEquals(null, ProfileStore.activeId())
    }

    @Test
    fun daemonTickRecordsADueTimer() = runBlocking {
        val clip = File("target/clip.ts")
        if (!clip.exists()) ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25",
            "-t", "20", "-c:v", "mpeg2video", "-f", "mpegts", clip.path).inheritIO().start().waitFor()
        val out = File(AppSettings.recordingsDir(), "probe.ts").apply { delete() }
        val now = System.currentTimeMillis()
        RecordingStore.save(listOf(RecordingStore.Recording("t1", "1", "Test", "Probe", now - 1000, now + 60_000, "manual",
            out.absolutePath, "file://${clip.absolutePath}")))
        RecordingEngine.clear()
        val scheduler = RecordingScheduler()
        scheduler.tick()
        try {
            assertTrue(scheduler.isRecording())
            assertTrue(out.exists())
        } finally { scheduler.stop() }
    }
}
