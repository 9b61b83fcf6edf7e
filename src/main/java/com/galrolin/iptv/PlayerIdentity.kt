/*
 * Derives a stable six-byte player ID shaped like a MAC address by hashing a seed built from the
 * host's machine ID, a normalized OS name and sorted physical NIC addresses. machineSeed collects
 * these parts through machineId, osName and nicParts, and derivePlayerId hashes the result with
 * SHA-256. The machine-ID lookups and NIC probing catch their own failures, so values that cannot
 * be read are simply left out of the seed.
 */
package com.galrolin.iptv

import java.io.File
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.Collections

/**
 * Player-ID: stabile 6-Byte-Geräte-ID – deterministischer Hash
 * aus Maschinen-ID + Hardware-Adressen + OS.
 */

private const val PID_NAMESPACE = "galrolin-iptv-player-id-v1"

/**
 * nicEntry skips any interface whose name starts with one of these prefixes, ignoring case.
 */
private val VIRTUAL_NIC_PREFIXES = listOf(
    "docker", "veth", "br-", "virbr", "tun", "tap", "vmnet",
    "vboxnet", "utun", "awdl", "llw", "gif", "stf", "bridge",
)

/** Deterministische 6-Byte-ID (hex, Doppelpunkte). */
fun derivePlayerId(seed: String): String {
    // The namespace and a pipe go in front of the seed before hashing, and only the first 6 of the
    // 32 digest bytes are kept, so the same seed always gives the same ID.
    val raw = MessageDigest.getInstance("SHA-256")
        .digest("$PID_NAMESPACE|$seed".toByteArray(Charsets.UTF_8))
    val b = raw.copyOfRange(0, 6)
    // lokal-administriert + unicast
    b[0] = ((b[0].toInt() and 0xFC) or 0x02).toByte()
    // Result is upper-case hex with colons, e.g. "AA:01:02:03:04:05".
    return b.joinToString(":") { "%02X".format(it) }
}

/** Voller Seed: machine_id + OS + NIC-MAC(s) (fester Reihenfolge). */
fun machineSeed(): String {
    // Parts go in a fixed order (machine ID, OS, NICs); an absent part is left out rather than
    // kept empty.
    val parts = mutableListOf<String>()
    machineId()?.let { parts += "machine_id=$it" }
    osName()?.let { parts += "os=$it" }
    parts += nicParts()
    return parts.joinToString("|")
}

private fun machineId(): String? {
    // Linux reads /etc/machine-id, macOS parses IOPlatformUUID from ioreg, Windows parses
    // MachineGuid from reg query; a read error, a timeout or no match gives null.
    val os = System.getProperty("os.name")?.lowercase() ?: return null
    return when {
        "linux" in os -> runCatching {
            val f = java.io.File("/etc/machine-id")
            if (f.exists()) f.readText().trim().takeIf { it.isNotEmpty() } else null
        }.getOrNull()
        "mac" in os || "darwin" in os -> commandOutput(
            listOf("ioreg", "-rd1", "-c", "IOPlatformExpertDevice"))
            ?.let { Regex("""\"IOPlatformUUID\"\s*=\s*\"([^\"]+)\"""").find(it)
                ?.groupValues?.get(1) }
            ?.takeIf { it.isNotEmpty() }
        "windows" in os -> commandOutput(listOf(
            "reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid",
        ))?.let { Regex("""MachineGuid\s+REG_SZ\s+(\S+)""").find(it)
            ?.groupValues?.get(1) }
            ?.takeIf { it.isNotEmpty() }
        else -> null
    }
}

/**
 * Known families map to fixed tokens, e.g. "Mac OS X" becomes "mac"; other non-blank names are
 * lower-cased.
 */
private fun osName(): String? {
    val n = System.getProperty("os.name")?.trim() ?: return null
    return when {
        n.contains("Linux", ignoreCase = true) -> "linux"
        n.contains("Mac", ignoreCase = true)
            || n.contains("Darwin", ignoreCase = true) -> "mac"
        n.contains("Windows", ignoreCase = true) -> "windows"
        n.isNotEmpty() -> n.lowercase()
        else -> null
    }
}

private fun nicParts(): List<String> = runCatching {
    // Loopback interfaces are dropped, and so are those whose loopback check throws; sorting by
    // lower-cased name, then MAC, makes the result independent of enumeration order.
    val macs = Collections.list(NetworkInterface.getNetworkInterfaces())
        .filterNotNull()
        .filterNot { runCatching { it.isLoopback }.getOrDefault(true) }
        .mapNotNull { nicEntry(it) }
        .sortedWith(compareBy({ it.first.lowercase() }, { it.second }))
    // Bevorzuge fest verbaute NICs; gibt es keine, zählen alle.
    val builtin = macs.filter { isBuiltinNic(it.first) }
    (if (builtin.isEmpty()) macs else builtin).map { "nic:${it.first}=${it.second}" }
}.getOrDefault(emptyList())

private fun isBuiltinNic(name: String): Boolean = runCatching {
    // A missing sysfs link resolves to itself, which matches neither case, so the NIC counts as
    // built-in; exceptions also count as built-in.
    !File("/sys/class/net/$name/device").canonicalPath
        .let { it.startsWith("/sys/") && (it.startsWith("/sys/devices/virtual") || "/usb" in it) }
}.getOrDefault(true)

private fun commandOutput(command: List<String>): String? = runCatching {
    val proc = ProcessBuilder(command).start()
    try {
        // Output is read on another thread with a 3-second limit; a timeout throws and runCatching
        // turns it into null.
        val out = java.util.concurrent.CompletableFuture
            .supplyAsync { proc.inputStream.readBytes().toString(Charsets.UTF_8) }
            .get(3, java.util.concurrent.TimeUnit.SECONDS)
        if (proc.waitFor(3, java.util.concurrent.TimeUnit.SECONDS)) out else null
    } finally {
        // This runs even after a normal exit.
        proc.destroyForcibly()
    }
}.getOrNull()

/**
 * Returns the name paired with the lower-case hex MAC, or null for unnamed, prefixed, unreadable,
 * empty or all-zero addresses.
 */
private fun nicEntry(ni: NetworkInterface): Pair<String, String>? {
    val name = ni.name ?: return null
    if (VIRTUAL_NIC_PREFIXES.any { name.startsWith(it, ignoreCase = true) }) return null
    val mac = runCatching { ni.hardwareAddress }.getOrNull() ?: return null
    if (mac.isEmpty() || mac.all { it == 0.toByte() }) return null
    return name to mac.joinToString(":") { "%02x".format(it) }
}
