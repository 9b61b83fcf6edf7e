/*
 * Runs DesktopViewModel against local stub servers. Each test stores one or more provider lines on
 * the stub portal with storeOnPortal, then pairs a fresh view model using CredStore's player id
 * and pairing password. It then waits for the Ready state with awaitReady and checks what was
 * loaded. The checks cover restoring a session after a restart, unlocking encrypted lines, merging
 * groups across two lines, keeping groups apart that share only an id, and decoding the short EPG.
 */
package com.galrolin.iptv

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PanelStubTest {
    /**
     * A getter, so ensureStubs runs on every access. The second line reuses the first line's URL
     * with its own credentials.
     */
    private val alice get() = ensureStubs()
    private val bob get() = CredStore.Creds(alice.url, "bob", "bobpw2", "Bob")

    @Test
    fun pairingLoadsThePlainLineAndARestartRestoresIt() {
        storeOnPortal(listOf(alice))
        val vm = DesktopViewModel()
        assertTrue(vm.pairAndLoad(CredStore.playerId(), CredStore.pairingPw()))
        assertTrue(vm.awaitReady().channels.any { it.name == "Nachrichten 1 HD" })
        // A second view model, never paired, must find the same line through restoreSession alone.
        val restarted = DesktopViewModel()
        restarted.restoreSession()
        assertEquals(alice.key, restarted.awaitReady().let { restarted.creds!!.key })
    }

    @Test
    fun encryptedLinesNeedTheSecurityPassword() {
        storeOnPortal(listOf(alice), securityPassword = "geheim")
        val vm = DesktopViewModel()
        assertTrue(vm.pairAndLoad(CredStore.playerId(), CredStore.pairingPw()))
        // With a security password on the portal, pairing succeeds but stops at NeedsUnlock
        // instead of loading.
        assertTrue(vm.state is AppState.NeedsUnlock)
        // A wrong password returns false and leaves the lock. The right one sets creds to the
        // stored line.
        assertFalse(vm.unlockWithSecPw("falsch"))
        assertTrue(vm.unlockWithSecPw("geheim"))
        assertEquals(alice.key, vm.creds!!.key)
        vm.awaitReady()
    }

    @Test
    fun groupsOfTwoLinesMergeByName() {
        storeOnPortal(listOf(alice, bob))
        val vm = DesktopViewModel()
        assertTrue(vm.pairAndLoad(CredStore.playerId(), CredStore.pairingPw()))
        val ready = vm.awaitReady()
        assertEquals(1, ready.categories.count { it.name == "Nachrichten" })
        val news = ready.categories.first { it.name == "Nachrichten" }.id
        val inNews = ready.channels.filter { it.categoryId == news }
        assertEquals(setOf(0, 1), inNews.map { it.providerIndex }.toSet())
        // The stream URL of a line-1 channel is built from that line's credentials, so the second
        // user's name is in its path.
        assertTrue(vm.streamUrlFor(inNews.first { it.providerIndex == 1 })!!.contains("/bob/"))
    }

    @Test
    fun groupsOfTwoLinesWithOneIdButOtherNamesStayApart() {
        // A second provider whose category "2" is "Kino", where alice's "2" is "Sport".
        val other = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/player_api.php") { ex ->
                val body = when (ex.requestURI.query.substringAfter("action=").substringBefore("&")) {
                    "get_live_categories" -> """[{"category_id":"2","category_name":"Kino"}]"""
                    "get_live_streams" -> """[{"num":1,"name":"Kinokanal","stream_type":"live","stream_id":900,"category_id":"2"}]"""
                    else -> "[]"
                }.toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            // The second stored line points at this server with its own credentials and name.
            storeOnPortal(listOf(alice, CredStore.Creds("http://127.0.0.1:${other.address.port}", "u", "p", "Kino")))
            val vm = DesktopViewModel()
            assertTrue(vm.pairAndLoad(CredStore.playerId(), CredStore.pairingPw()))
            val ready = vm.awaitReady()
            // single fails if a name matches no group or more than one, so each name must resolve
            // to exactly one group.
            fun channelsOf(name: String) = ready.channels.filter { it.categoryId == ready.categories.single { c -> c.name == name }.id }.map { it.name }
            assertEquals(listOf("Kinokanal"), channelsOf("Kino"))
            // Both lines use id 2 under different names. Kino stays its own group, and its channel
            // does not land in Sport.
            assertFalse("Kinokanal" in channelsOf("Sport"))
        } finally { other.stop(0) }
    }

    @Test
    fun shortEpgIsDecodedIntoTheCache() {
        storeOnPortal(listOf(alice))
        val vm = DesktopViewModel()
        vm.pairAndLoad(CredStore.playerId(), CredStore.pairingPw())
        val channel = vm.awaitReady().channels.first { it.streamId == "101" }
        // epgFor loads in the background, so the loop below checks the cache up to 100 times, 100
        // ms apart, about 10 s in all.
        vm.epgFor(channel)
        repeat(100) { if (vm.epgCache.containsKey("101")) return@repeat; Thread.sleep(100) }
        val first = vm.epgCache["101"]!!.first()
        // The start time must be two digits, a colon and two digits.
        assertTrue(first.start!!.matches(Regex("\\d\\d:\\d\\d")))
        // A title that is not blank and does not end in "=" is taken as decoded text rather than
        // the raw encoded form.
        assertFalse(first.title!!.endsWith("="))
        assertTrue(first.title!!.isNotBlank())
    }
}
