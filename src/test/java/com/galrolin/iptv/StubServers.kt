package com.galrolin.iptv

/** The stubs (stubs/start) run once per test JVM from target/stubs, where surefire's JVM options point. */
private val stubLine: CredStore.Creds by lazy {
    val p = ProcessBuilder("bash", "stubs/start", "target/stubs").redirectErrorStream(true).start()
    val out = p.inputStream.bufferedReader().readText()
    check(p.waitFor() == 0) { out }
    val url = Regex("provider: (\\S+)").find(out)!!.groupValues[1]
    val (user, pass) = Regex("line: user (\\S+)\\s+password (\\S+)").find(out)!!.destructured
    CredStore.Creds(url, user, pass, "Stub")
}

/** Starts the stubs if not yet started here and returns the first provider line they print. */
fun ensureStubs(): CredStore.Creds = stubLine
