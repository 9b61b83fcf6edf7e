/*
 * Keeps a flat JSON object of string values in the user's home directory, holding the player
 * identity and the saved provider credentials. Every public call reads the whole file through
 * readJson, changes the map and rewrites the file through writeJson, so an update replaces the
 * file rather than merging into it. playerId and pairingPw also push identity fields into a shared
 * mirror file through updateMirror, and playerId reads that mirror before it creates a new id.
 * Creds builds stream URLs by joining the stored URL, user and password as path segments.
 */
package com.galrolin.iptv

import java.io.File
import java.security.SecureRandom

/**
 * Persistent store for **provider credentials** and the **player identity**.
 *
 * Native config: ~/.galrolin-iptv/config.json, a flat JSON object of strings:
 *   {
 *     "player_id":        "AA:BB:CC:DD:EE:FF",
 *     "player_id_source": "hw-v1" | "random" | "mirror" | <mirror's source>,
 *     "pairing_pw":       "<auto>",                // auto-generated
 *     "providers":        "[{url,user,pass,label}]"
 *   }
 *
 * The identity is also mirrored to $XDG_CONFIG_HOME/galrolin-iptv/identity.json
 * (falling back to ~/.config) so it can be shared with other players.
 */
object CredStore {

  /**
   * A getter, so user.home is read on each access rather than once when the object is initialised.
   */
  private val dir: File get() = File(System.getProperty("user.home"), ".galrolin-iptv")
  private val cfgFile: File get() = File(dir, "config.json")

  // ---- player identity -------------------------------------------------

  /** player_id: persisted > mirror (cross-player share) > derive from HW > random. */
  fun playerId(): String {
    // The order is stored id, then mirror, then hardware seed, then random; a newly chosen id is
    // written before returning, so later calls take this first branch.
    val m = readJson()
    val pid = m["player_id"]
    if (!pid.isNullOrEmpty()) return pid

    val mirror = readMirror()
    mirror["player_id"]?.takeIf { it.isNotEmpty() }?.let { mpid ->
      m["player_id"] = mpid
      // When the mirror's id is adopted, its source is copied too, with "mirror" used if it has
      // none.
      m["player_id_source"] = mirror["player_id_source"]?.takeIf { it.isNotEmpty() } ?: "mirror"
      // The mirror's pairing_pw fills in only a null or empty local one, so an existing local
      // password is kept.
      mirror["pairing_pw"]?.takeIf { !it.isNullOrEmpty() }?.let { foreignPw ->
        if (m["pairing_pw"].isNullOrEmpty()) m["pairing_pw"] = foreignPw
      }
      writeJson(m)
      return mpid
    }

    // An empty seed from machineSeed selects the random fallback.
    val seed = machineSeed()
    val (id, source) = if (seed.isNotEmpty()) {
      derivePlayerId(seed) to "hw-v1"
    } else {
      randomMacLikeId() to "random"
    }
    m["player_id"] = id
    m["player_id_source"] = source
    writeJson(m)
    // Because the mirror's player_id is first-wins, an id already stored there by another player
    // is not replaced.
    updateMirror(id, m["pairing_pw"], source)
    return id
  }

  /** Random MAC-shaped ID with the locally-administered bit set and the
   *  multicast bit cleared. */
  private fun randomMacLikeId(): String {
    val b = ByteArray(6).also { SecureRandom().nextBytes(it) }
    // Clears bit 0 (multicast) and sets bit 1 (locally administered) of the first octet; for
    // example, 0x01 becomes 0x00 after the AND and 0x02 after the OR.
    b[0] = ((b[0].toInt() and 0xFE) or 0x02).toByte()
    return b.joinToString(":") { "%02X".format(it) }
  }

  fun pairingPw(): String {
    val m = readJson()
    m["pairing_pw"]?.let { return it }
    // The alphabet has 55 characters, with no I, O, i, l, o, 0 or 1.
    val CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789"
    val rnd = SecureRandom()
    val pw = StringBuilder(12).also { sb ->
      val buf = ByteArray(12)
      rnd.nextBytes(buf)
      // floorMod maps the signed byte range -128..127 onto 0..54; for example, byte -3 gives
      // floorMod(-3, 55) = 52.
      for (b in buf) sb.append(CHARS[Math.floorMod(b.toInt(), CHARS.length)])
    }.toString()
    m["pairing_pw"] = pw
    writeJson(m)
    // The new password always overwrites the mirror's pairing_pw.
    updateMirror(m["player_id"], pw, m["player_id_source"])
    return pw
  }

  // ---- provider store --------------------------------------------------

  data class Creds(val url: String, val user: String, val pass: String, val label: String = "") {
    /** Provider key in the form `url|user`. */
    val key: String get() = "$url|$user"
    fun streamUrl(streamId: String, ext: String = "m3u8") = "$url/live/$user/$pass/$streamId.$ext"
    /**
     * The timeshift path puts hours before the start timestamp and always ends in .m3u8.
     */
    fun timeshiftUrl(streamId: String, startTs: Long, hours: Int) =
      "$url/timeshift/$user/$pass/$hours/$startTs/$streamId.m3u8"
    /** VOD movie URL. */
    fun movieUrl(streamId: String, ext: String = "mp4") =
      "$url/movie/$user/$pass/$streamId.$ext"
    /** VOD episode URL for a series. */
    fun seriesUrl(episodeId: String, ext: String = "mp4") =
      "$url/series/$user/$pass/$episodeId.$ext"
  }

  fun loadProviders(): List<Creds> {
    // A missing key gives an empty list, and so does a malformed array or any entry without url,
    // user or pass, because the catch wraps the whole mapping.
    val arr = readJson()["providers"] ?: return emptyList()
    return try {
      val j = org.json.JSONArray(arr)
      (0 until j.length()).map {
        val o = j.getJSONObject(it)
        Creds(o.getString("url"), o.getString("user"), o.getString("pass"), o.optString("label",""))
      }
    } catch (_: Throwable) { emptyList() }
  }

  fun saveProviders(providers: List<Creds>) {
    val arr = org.json.JSONArray()
    providers.forEach { c ->
      arr.put(org.json.JSONObject().put("url",c.url).put("user",c.user).put("pass",c.pass).put("label",c.label))
    }
    // Read-modify-write keeps player_id and the other keys; the providers are stored as a JSON
    // string inside the object, not as a nested array.
    val m = readJson(); m["providers"] = arr.toString(); writeJson(m)
  }

  // ---- file IO ---------------------------------------------------------

  private fun readJson(): MutableMap<String, String> {
    if (!cfgFile.exists()) return mutableMapOf()
    return try {
      val o = org.json.JSONObject(cfgFile.readText())
      // optString turns non-string values into their text form, so every value is held as a
      // String.
      o.keys().asSequence().associateWith { o.optString(it) }.toMutableMap()
    } catch (_: Throwable) { mutableMapOf() }
  }

  private fun writeJson(map: Map<String, String>) {
    if (!dir.exists()) dir.mkdirs()
    val o = org.json.JSONObject()
    map.forEach { (k, v) -> o.put(k, v) }
    // writeText replaces the whole file, indented by two spaces.
    cfgFile.writeText(o.toString(2))
  }

  // ---- cross-player mirror --------------------------------------------

  private val mirrorFile: File get() {
    val x = System.getenv("XDG_CONFIG_HOME")?.trim()
    // XDG_CONFIG_HOME is used only when it is absolute; a blank or relative value falls back to
    // ~/.config.
    val xdg = if (!x.isNullOrEmpty() && File(x).isAbsolute) x
              else File(System.getProperty("user.home"), ".config").absolutePath
    return File(File(xdg, "galrolin-iptv"), "identity.json")
  }

  private fun readMirrorMap(f: File): MutableMap<String, String> {
    if (!f.exists()) return mutableMapOf()
    return try {
      val o = org.json.JSONObject(f.readText())
      o.keys().asSequence().associateWith { o.optString(it) }.toMutableMap()
    } catch (_: Throwable) { mutableMapOf() }
  }

  /** Reads the cross-player identity mirror. */
  private fun readMirror(): MutableMap<String, String> = readMirrorMap(mirrorFile)

  /** player_id first-wins; pairing_pw and source overwrite when given.
   *  Written atomically where supported. */
  private fun updateMirror(playerId: String?, pairingPw: String?, source: String?) {
    // Any failure here, I/O included, is swallowed, so callers get no signal that the mirror was
    // not written.
    try {
      val f = mirrorFile
      val cur = readMirrorMap(f)
      if (!playerId.isNullOrEmpty()) {
        val existing = cur["player_id"]
        // First-wins: a different id already in the mirror is left untouched.
        if (existing.isNullOrEmpty() || existing == playerId) cur["player_id"] = playerId
      }
      if (!pairingPw.isNullOrEmpty()) {
        cur["pairing_pw"] = pairingPw
      }
      if (!source.isNullOrEmpty()) cur["player_id_source"] = source
      val o = org.json.JSONObject()
      cur.forEach { (k, v) -> o.put(k, v) }
      val dirF = f.parentFile
      if (dirF != null && !dirF.exists()) dirF.mkdirs()
      // The temp file sits in the target's directory, so the move is a rename within one
      // directory.
      val tmp = File(dirF, ".identity.json.tmp")
      tmp.writeText(o.toString(2))
      try {
        java.nio.file.Files.move(tmp.toPath(), f.toPath(),
          java.nio.file.StandardCopyOption.ATOMIC_MOVE,
          java.nio.file.StandardCopyOption.REPLACE_EXISTING)
      } catch (_: java.nio.file.AtomicMoveNotSupportedException) {
        // When an atomic move is not supported, this falls back to a plain replacing move.
        java.nio.file.Files.move(tmp.toPath(), f.toPath(),
          java.nio.file.StandardCopyOption.REPLACE_EXISTING)
      }
    } catch (_: Throwable) { /* swallow — best-effort */ }
  }
}
