package com.galrolin.iptv

import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection

// Starts the server stand-ins once per test run, in the folder that surefire's JVM options name.
private val stubsStarted: Unit by lazy {
    val p = ProcessBuilder("bash", "stubs/start", System.getProperty("stubs.dir")).redirectErrorStream(true).start()
    val out = p.inputStream.bufferedReader().readText()
    check(p.waitFor() == 0) { out }
}

/** Starts the stubs if needed and gives the provider stub's line of user alice. */
fun ensureStubs(): CredStore.Creds {
    stubsStarted
    return CredStore.Creds("http://127.0.0.1:8088", "alice", "alicepw1", "Alice")
}

/** Stores lines for this player on the portal stub, as a user does after scanning the QR code. */
fun storeOnPortal(lines: List<CredStore.Creds>, securityPassword: String = "") {
    ensureStubs()
    val fields = listOf("mac" to CredStore.playerId(), "pw" to CredStore.pairingPw(), "security_password" to securityPassword) +
        lines.flatMapIndexed { i, c -> listOf("line${i + 1}_url" to c.url, "line${i + 1}_username" to c.user, "line${i + 1}_password" to c.pass, "line${i + 1}_label" to c.label) }
    val conn = URL("https://portal.example/pair").openConnection() as HttpsURLConnection
    conn.requestMethod = "POST"; conn.doOutput = true
    conn.outputStream.use { out -> out.write(fields.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }.toByteArray()) }
    check(conn.responseCode == 200)
}

/** Waits for the view model's background load to reach the ready state. */
fun DesktopViewModel.awaitReady(): AppState.Ready {
    repeat(300) { (state as? AppState.Ready)?.let { return it }; Thread.sleep(100) }
    error("not ready: $state")
}
