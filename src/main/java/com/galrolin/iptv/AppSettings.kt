package com.galrolin.iptv

import org.json.JSONObject
import java.io.File

/** Persistent user preferences, stored as one JSON object in ~/.galrolin-iptv/config.json. */
object AppSettings {
    /**
     * Recomputed on each access from user.home.
     */
    private val dir: File get() = File(System.getProperty("user.home"), ".galrolin-iptv")
    private val file: File get() = File(dir, "config.json")

    /**
     * A missing or unparsable file yields an empty map, so every getter falls back to its default.
     */
    private fun read(): MutableMap<String, String> {
        if (!file.exists()) return mutableMapOf()
        return runCatching {
            val o = JSONObject(file.readText())
            // optString turns non-string JSON values into their string form.
            o.keys().asSequence().associateWith { o.optString(it) }.toMutableMap()
        }.getOrDefault(mutableMapOf())
    }

    private fun write(map: Map<String, String>) {
        // Creates the folder before the first write, since writeText needs its parent to exist.
        if (!dir.exists()) dir.mkdirs()
        val o = JSONObject()
        map.forEach { (k, v) -> o.put(k, v) }
        file.writeText(o.toString(2))
    }

    /**
     * Every lookup re-reads the file, so edits made between calls are seen.
     */
    private fun get(key: String, def: String): String = read()[key] ?: def
    /**
     * Rewrites the whole file with all existing keys, so other settings are kept.
     */
    private fun set(key: String, value: String) {
        val m = read(); m[key] = value; write(m)
    }

    /**
     * Anything other than "true" (any case) reads as false.
     */
    fun timeshiftEnabled(): Boolean = get("timeshift_enabled", "false").toBoolean()
    fun setTimeshiftEnabled(enabled: Boolean) = set("timeshift_enabled", enabled.toString())

    fun timeshiftDir(): String = get("timeshift_dir", File(dir, "timeshift").absolutePath)
    fun setTimeshiftDir(path: String) = set("timeshift_dir", path)

    fun recordingsDir(): String = get("recordings_dir", File(dir, "recordings").absolutePath)
    fun setRecordingsDir(path: String) = set("recordings_dir", path)

    // Whether the daemon starts automatically. Defaults to off.
    fun daemonAutostartEnabled(): Boolean = get("daemon_autostart", "false").toBoolean()
    fun setDaemonAutostartEnabled(enabled: Boolean) = set("daemon_autostart", enabled.toString())

    // Whether the main window stays above all other windows.
    fun alwaysOnTop(): Boolean = get("always_on_top", "false").toBoolean()
    fun setAlwaysOnTop(enabled: Boolean) = set("always_on_top", enabled.toString())

    fun language(): String = get("language", "de")
    fun setLanguage(code: String) = set("language", code)

    // ---- Player / codecs ----------------------------------------------------
    // Video engine: "vlc" or "mpv"; any other value is stored as "vlc".
    fun engine(): String = get("engine", "vlc")
    /**
     * Only the setter normalises; engine() returns whatever the file holds.
     */
    fun setEngine(name: String) = set("engine", if (name == "mpv") "mpv" else "vlc")

    // mpv: hardware decoding on/off. Defaults to on.
    fun mpvHwDecoding(): Boolean = get("mpv_hwdec", "true").toBoolean()
    fun setMpvHwDecoding(enabled: Boolean) = set("mpv_hwdec", enabled.toString())

    // VLC decoding strategy: auto = plain default (VLC picks the decoder), hw/sw force it.
    fun decodingMode(): String = get("decoding_mode", "auto")
    fun setDecodingMode(mode: String) = set("decoding_mode", mode)

    // Input caching mode. Defaults to "none".
    fun cacheMode(): String = get("cache_mode", "none")
    fun setCacheMode(mode: String) = set("cache_mode", mode)

    // Cache length in seconds, clamped to 0..60.
    fun cacheSeconds(): Int = get("cache_seconds", "3").toIntOrNull()?.coerceIn(0, 60) ?: 3
    fun setCacheSeconds(seconds: Int) = set("cache_seconds", seconds.coerceIn(0, 60).toString())

    /** Extra libVLC options realising [decodingMode]. */
    fun hwDecodingArgs(): List<String> = when (decodingMode()) {
        "hw" -> listOf("--avcodec-hw=any")
        "sw" -> listOf("--avcodec-hw=none", "--codec", "avcodec")
        else -> emptyList()     // "auto" or unknown: no extra options
    }
}
