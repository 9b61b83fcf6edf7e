package com.galrolin.iptv

import java.net.HttpURLConnection
import java.net.URL

/** Provider URL, user and password of the provider stub; starts the stubs once if it does not answer. */
fun ensureStubs(): Triple<String, String, String> {
    val url = "http://127.0.0.1:8088"
    val up = runCatching { (URL("$url/player_api.php").openConnection() as HttpURLConnection).responseCode == 200 }.getOrDefault(false)
    if (!up) check(ProcessBuilder("bash", "stubs/start", System.getProperty("stubs.dir", "target/stubs")).inheritIO().start().waitFor() == 0)
    return Triple(url, "alice", "alicepw1")
}
