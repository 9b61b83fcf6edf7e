package com.galrolin.iptv

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPInputStream
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * XMLTV electronic program guide.
 *
 * Downloads + parses an XMLTV feed (the `<tv><programme channel=".." start=".." stop="..">
 * <title>..` format) into a per-channel index, then answers "what's now / what's next" for a
 * channel's epg_channel_id.
 *
 * Streams with STAX (javax.xml.stream) so even a large feed never loads into memory. The feed is
 * cached on disk and refreshed at most every 12 h.
 */
object XmltvEpg {
    // channelId → programmes sorted by start
    private val index = HashMap<String, MutableList<XmltvProgramme>>()
    // normalised display-name → programmes sorted by start (fallback: epg_pw_de feed whose
    // channel ids don't match the provider tvg-id, so it is keyed by <display-name> text).
    private val fallbackIndex = HashMap<String, MutableList<XmltvProgramme>>()
    @Volatile private var loaded = false
    @Volatile private var loading = false
    var lastRefreshMs: Long = 0; private set

    /** True once a guide has been loaded. */
    fun isReady(): Boolean = loaded

    private fun cacheDir(): File =
        File(System.getProperty("user.home"), ".galrolin-iptv/cache").apply { mkdirs() }

    /** Download (if stale) + (re)parse. Returns true once a guide is loaded. */
    suspend fun ensureLoaded(xmltvUrl: String, forceRefresh: Boolean = false): Boolean =
        withContext(Dispatchers.IO) {
            if (loaded && !forceRefresh) return@withContext true
            // A concurrent call does not wait for the load in progress; it returns whatever is
            // loaded right now.
            synchronized(this@XmltvEpg) { if (loading) return@withContext loaded; loading = true }
            try {
                val cache = File(cacheDir(), "xmltv.xml")
                val stale = !cache.exists() ||
                    System.currentTimeMillis() - cache.lastModified() > 12 * 3600_000L
                if (forceRefresh || stale) {
                    // Download to a temp file, then swap, so a failed download doesn't clobber a
                    // previously good cache.
                    val tmp = File(cacheDir(), "xmltv.xml.part")
                    URL(xmltvUrl).openConnection().apply { connectTimeout = 10_000; readTimeout = 60_000 }.inputStream.use { input ->
                        FileOutputStream(tmp).use { out -> input.copyTo(out, 1 shl 16) }
                    }
                    // If the rename fails, the content is copied over the old cache instead and
                    // the temp file is removed.
                    if (!tmp.renameTo(cache)) {   // same-dir rename; fall back to overwrite+delete
                        tmp.copyTo(cache, overwrite = true); tmp.delete()
                    }
                }
                parse(cache)
                loaded = true
                // This is only set on the success path, so a fallback to the cached file does not
                // update it.
                lastRefreshMs = System.currentTimeMillis()
                true
            } catch (e: Exception) {
                // On refresh failure, still serve the cached guide if there is one.
                loaded = try {
                    // Reached on any download or parse error. A cache that exists but fails to
                    // parse leaves loaded false.
                    val cache = File(cacheDir(), "xmltv.xml")
                    if (cache.exists()) { parse(cache); true } else false
                } catch (_: Exception) { false }
                loaded
            } finally { loading = false }
        }

    /** Guide of a line: its `xmltv.php?username=…&password=…`. */
    suspend fun load(c: CredStore.Creds, forceRefresh: Boolean = false): Boolean = ensureLoaded(
        "${c.url}/xmltv.php?username=${URLEncoder.encode(c.user, "UTF-8")}&password=${URLEncoder.encode(c.pass, "UTF-8")}", forceRefresh)

    private fun parse(file: File) {
        // Results build in a local map, so a parse that throws leaves the published index
        // untouched.
        val out = HashMap<String, MutableList<XmltvProgramme>>()
        val f = XMLInputFactory.newFactory()
        // External entities are disabled, so the feed cannot pull in other files or URLs while
        // parsing.
        f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
        // Text with entities comes as one event, not in pieces of which only the last would stay.
        f.setProperty(XMLInputFactory.IS_COALESCING, true)
        FileInputStream(file).use { fis ->
            val r = f.createXMLStreamReader(fis, "utf-8")
            var curChannel: String? = null
            var curStart = 0L; var curStop = 0L
            var curTitle: String? = null; var curDesc: String? = null
            var inTitle = false; var inDesc = false
            while (r.hasNext()) {
                when (r.next()) {
                    XMLStreamConstants.START_ELEMENT -> when (r.localName) {
                        "programme" -> {
                            curChannel = r.getAttributeValue(null, "channel")
                            curStart = parseXmltvTime(r.getAttributeValue(null, "start"))
                            curStop = parseXmltvTime(r.getAttributeValue(null, "stop"))
                            curTitle = null; curDesc = null
                        }
                        "title" -> inTitle = true
                        "desc" -> inDesc = true
                    }
                    XMLStreamConstants.CHARACTERS -> {
                        if (inTitle) curTitle = r.text
                        if (inDesc) curDesc = r.text
                    }
                    XMLStreamConstants.END_ELEMENT -> when (r.localName) {
                        "title" -> inTitle = false
                        "desc" -> inDesc = false
                        "programme" -> {
                            val ch = curChannel
                            // Programmes with no channel, no title or an unparsable start (0) are
                            // dropped.
                            if (ch != null && curTitle != null && curStart > 0) {
                                out.getOrPut(ch) { ArrayList() }.add(
                                    XmltvProgramme(curStart, curStop, curTitle.trim(), curDesc?.trim())
                                )
                            }
                            // The flags are reset so an unclosed title or desc cannot leak into
                            // the next programme.
                            inTitle = false; inDesc = false
                        }
                    }
                }
            }
            r.close()
        }
        // Sorting here is what makes the binary search in nowAndNextFrom valid.
        out.values.forEach { it.sortBy { p -> p.start } }
        // The index is swapped under its lock, so readers see either the old map or the new one,
        // never a half-filled one.
        synchronized(index) { index.clear(); index.putAll(out) }
    }

    // --- Fallback EPG: epg.pw DE feed keyed by channel display-name -------------------------

    /**
     * Fetch+parse the epg_pw_de feed (XMLTV, gzip) into the fallbackIndex, cached at
     * ~/.galrolin-iptv/cache/epg_pw_de.xml (24 h TTL, downloaded to a temp file and renamed).
     * Returns true if the fallback index was populated.
     */
    suspend fun loadFallback(): Boolean = withContext(Dispatchers.IO) {
        try {
            val cache = File(cacheDir(), "epg_pw_de.xml")
            val stale = !cache.exists() ||
                System.currentTimeMillis() - cache.lastModified() > 24 * 3600_000L
            if (stale) {
                val tmp = File(cacheDir(), "epg_pw_de.xml.part")
                val conn = URL("https://epg.pw/xmltv/epg_DE.xml.gz").openConnection() as HttpURLConnection
                // 10 s to connect and 60 s between reads, so a stalled download fails instead of
                // hanging.
                conn.connectTimeout = 10_000; conn.readTimeout = 60_000
                // The body is always fed through GZIPInputStream. A response that isn't gzip
                // throws, and the call returns false.
                conn.setRequestProperty("Accept-Encoding", "gzip")
                conn.inputStream.use { input ->
                    GZIPInputStream(input).use { gz ->
                        FileOutputStream(tmp).use { out -> gz.copyTo(out, 1 shl 16) }
                    }
                }
                if (!tmp.renameTo(cache)) { tmp.copyTo(cache, overwrite = true); tmp.delete() }
            }
            parseFallback(cache)
            // True means the feed parsed; the fallback index may still be empty.
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun parseFallback(file: File) {
        val out = HashMap<String, MutableList<XmltvProgramme>>()
        val f = XMLInputFactory.newFactory()
        f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
        // Text with entities comes as one event, not in pieces of which only the last would stay.
        f.setProperty(XMLInputFactory.IS_COALESCING, true)
        FileInputStream(file).use { fis ->
            val r = f.createXMLStreamReader(fis, "utf-8")
            val idToName = HashMap<String, String>()   // channel id → display-name
            var curId: String? = null
            var inDisplayName = false
            // programme buffering
            var curChannel: String? = null
            var curStart = 0L; var curStop = 0L
            var curTitle: String? = null; var curDesc: String? = null
            var inTitle = false; var inDesc = false
            while (r.hasNext()) {
                when (r.next()) {
                    XMLStreamConstants.START_ELEMENT -> when (r.localName) {
                        "channel" -> curId = r.getAttributeValue(null, "id")
                        "display-name" -> inDisplayName = true
                        "programme" -> {
                            curChannel = r.getAttributeValue(null, "channel")
                            curStart = parseXmltvTime(r.getAttributeValue(null, "start"))
                            curStop = parseXmltvTime(r.getAttributeValue(null, "stop"))
                            curTitle = null; curDesc = null
                        }
                        "title" -> inTitle = true
                        "desc" -> inDesc = true
                    }
                    XMLStreamConstants.CHARACTERS -> {
                        if (inDisplayName && curId != null) {
                            // When a channel has several display-names, each one overwrites the
                            // last, so the final one is used as the key.
                            idToName[curId] = r.text.trim()
                        }
                        if (inTitle) curTitle = r.text
                        if (inDesc) curDesc = r.text
                    }
                    XMLStreamConstants.END_ELEMENT -> when (r.localName) {
                        "display-name" -> inDisplayName = false
                        "channel" -> curId = null
                        "title" -> inTitle = false
                        "desc" -> inDesc = false
                        "programme" -> {
                            val ch = curChannel
                            if (ch != null && curTitle != null && curStart > 0) {
                                // idToName only holds channels seen so far, so programmes that
                                // come before their <channel> element are keyed by the raw channel
                                // id instead of a normalised name.
                                val name = idToName[ch]?.let { normName(it) } ?: ch
                                out.getOrPut(name) { ArrayList() }.add(
                                    XmltvProgramme(curStart, curStop, curTitle.trim(), curDesc?.trim())
                                )
                            }
                            inTitle = false; inDesc = false
                        }
                    }
                }
            }
            r.close()
        }
        out.values.forEach { it.sortBy { p -> p.start } }
        synchronized(fallbackIndex) { fallbackIndex.clear(); fallbackIndex.putAll(out) }
    }

    /**
     * XMLTV timestamp "YYYYMMDDHHmmss ±HHMM" → epoch ms. The date is parsed as UTC and the
     * offset, parsed by hand, is subtracted. Returns 0 for missing or unparsable input.
     */
    private fun parseXmltvTime(s: String?): Long {
        return try {
            if (s == null) return 0L
            // Only the first 14 characters before the space are parsed, so seconds-less or longer
            // forms are cut to yyyyMMddHHmmss. For example, "…120000 +0130" parses as 12:00 UTC,
            // and 90 minutes are then subtracted, giving 10:30 UTC.
            val core = s.substringBefore(" ").take(14)                    // yyyyMMddHHmmss
            var offsetSec = 0
            if ("+" in s) {
                val off = s.substringAfterLast("+")
                offsetSec = (off.take(2).toIntOrNull() ?: 0) * 3600 + (off.drop(2).take(2).toIntOrNull() ?: 0) * 60
            } else {
                // The date part is digits only, so a "-" past index 9 can only be a negative
                // offset. Strings shorter than 9 characters throw here and return 0.
                val rest = s.substring(9)
                if ("-" in rest) {
                    val off = s.substringAfterLast("-")
                    offsetSec = -((off.take(2).toIntOrNull() ?: 0) * 3600 + (off.drop(2).take(2).toIntOrNull() ?: 0) * 60)
                }
            }
            val fmt = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
            fmt.timeZone = TimeZone.getTimeZone("UTC")                    // parse as UTC, then shift
            (fmt.parse(core)?.time ?: return 0L) - offsetSec * 1000L
        } catch (_: Exception) { 0L }
    }

    /** Normalise a channel display-name for fallback lookup: lower case, with "DE" country
     *  prefixes, quality tags (UHD/FHD/HD/4K), punctuation and spaces removed and umlauts
     *  folded. */
    fun normName(n: String): String = n.lowercase(Locale.ROOT)
        .replace("de - ", "")
        .replace("de:", "").replace("de-", "")
        .replace("uhd", "").replace("fhd", "").replace("hd", "").replace("4k", "")
        .replace("ä", "a").replace("ö", "o").replace("ü", "u").replace("ß", "ss")
        .replace(".", "").replace(":", "").replace("+", "").replace("&", "")
        .replace("(", "").replace(")", "").replace("!", "").replace(" ", "")
        .trim()

    /** Now + next programme for a channel's epg_channel_id at the given instant. */
    fun getNowAndNext(channelId: String?, now: Long = System.currentTimeMillis()):
        Pair<XmltvProgramme?, XmltvProgramme?> {
        if (channelId.isNullOrBlank()) return null to null
        val progs = synchronized(index) { index[channelId] } ?: return null to null
        return nowAndNextFrom(progs, now)
    }

    /** Now + next from the name-keyed fallback feed (epg_pw_de) for a channel's display name. */
    fun fallbackNowAndNext(channelName: String?, now: Long = System.currentTimeMillis()):
        Pair<XmltvProgramme?, XmltvProgramme?> {
        if (channelName.isNullOrBlank()) return null to null
        val key = normName(channelName)
        val progs = synchronized(fallbackIndex) { fallbackIndex[key] } ?: return null to null
        return nowAndNextFrom(progs, now)
    }

    /** All programmes for a channel. Empty if unloaded / no data. */
    fun programmesFor(channelId: String?): List<XmltvProgramme> {
        if (channelId.isNullOrBlank()) return emptyList()
        // toList returns a snapshot, so callers are unaffected by a later swap or clear.
        return synchronized(index) { index[channelId]?.toList() } ?: emptyList()
    }

    /** Programmes for a channel by DISPLAY NAME from the fallback feed (epg_pw_de). */
    fun programmesForName(channelName: String?): List<XmltvProgramme> {
        if (channelName.isNullOrBlank()) return emptyList()
        val key = normName(channelName)
        return synchronized(fallbackIndex) { fallbackIndex[key]?.toList() } ?: emptyList()
    }

    private fun nowAndNextFrom(progs: List<XmltvProgramme>, now: Long): Pair<XmltvProgramme?, XmltvProgramme?> {
        if (progs.isEmpty()) return null to null
        // Last programme with start <= now.
        var cur: XmltvProgramme? = null; var lo = 0; var hi = progs.size - 1
        while (lo <= hi) {
            val mid = (lo + hi) / 2
            if (progs[mid].start <= now) { cur = progs[mid]; lo = mid + 1 } else hi = mid - 1
        }
        // A stop of 0 means the feed gave no stop, so such a programme is treated as still
        // running.
        if (cur != null && cur.stop in 1..now) cur = null   // current already ended
        val found = cur
        val next = if (found != null) {
            // First programme starting at or after the current one's stop, else the one after it.
            val byStop = progs.indexOfFirst { found.stop > 0 && it.start >= found.stop }
            if (byStop >= 0) progs[byStop] else progs.getOrNull(progs.indexOf(found) + 1)
        } else progs.getOrNull(progs.indexOfFirst { it.start > now })
        return found to next
    }

    /**
     * Formats in the JVM default time zone and locale.
     */
    fun hhmm(epoch: Long): String =
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(epoch))

    /** Drop the in-memory indexes and mark the guide as not loaded. The disk cache is kept. */
    fun clearCache() {
        // The disk cache is kept, so the next ensureLoaded reparses it and only downloads again if
        // it is stale.
        synchronized(index) { index.clear() }; synchronized(fallbackIndex) { fallbackIndex.clear() }; loaded = false
    }
}
