package com.galrolin.iptv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.URL
import java.net.URLEncoder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class DesktopViewModel {
    private val scope = CoroutineScope(Dispatchers.IO)
    var state by mutableStateOf<AppState>(AppState.Pairing)
        private set
    /** Verschluesseltes Panel-Profil, das auf das Entsperren per Passwort wartet. Nach Erfolg wieder null. */
    var pendingUnlock: SecCrypto.UnlockPayload? = null

    /** aktuell aktive Quelle — fuer VOD + Live von DIESEM Provider. Folgt dem Profil: ist
     *  fuer das Profil eine Quelle zugewiesen, wird genau diese genommen. null = kein Provider. */
    var creds by mutableStateOf<CredStore.Creds?>(null)
        private set
    /** alle gepairten Provider (fuer die Linien-Zuweisung pro Profil). */
    var allProviders by mutableStateOf<List<CredStore.Creds>>(emptyList())
        private set
    /** Name der aktuell durchs Profil genutzten Quelle — fuer die Anzeige. */
    var activeLineLabel by mutableStateOf("")
        private set
    /** ein XtreamApi pro gepairtem Provider. */
    private var apis: List<XtreamApi> = emptyList()
    internal var api: XtreamApi? = null; private set

    /** Favoriten-Set (stream_id), persistiert */
    var favorites by mutableStateOf<Set<String>>(emptySet()); private set
    /** zuletzt gesehen */
    var recentIds by mutableStateOf<List<String>>(emptyList()); private set
    /** Serien/Filme-Merkliste */
    var watchItems by mutableStateOf<List<WatchItem>>(emptyList()); private set
    /** aktives Profil-Id (null = keins). */
    var activeProfileId by mutableStateOf<String?>(ProfileStore.activeId()); private set

    // VOD-/Serien-Tab
    var vodCategories by mutableStateOf<List<Category>>(emptyList()); private set
    var vodMovies by mutableStateOf<List<VodStream>>(emptyList()); private set
    var seriesCategories by mutableStateOf<List<Category>>(emptyList()); private set
    var seriesShows by mutableStateOf<List<SeriesStream>>(emptyList()); private set
    var vodLoading by mutableStateOf(false); private set
    var vodError by mutableStateOf<String?>(null); private set

    /** Sendungstitel-Cache: streamId → Liste; leer = nichts gefunden */
    val epgCache = mutableStateMapOf<String, List<EpgEntry>>()
    private val epgInFlight = ConcurrentHashMap.newKeySet<String>()
    /**
     * With prefetchEpg's default of 30 channels, at most 6 requests run at once and the rest wait
     * for a permit.
     */
    private val epgSemaphore = Semaphore(6) // max. 6 parallele EPG-Abrufe

    /** wird true, sobald die XMLTV-Guide-DB ready ist */
    val xmltvReady = mutableStateOf(false)

    /** wird true, sobald das Fallback-Programm geladen ist */
    val fallbackReady = mutableStateOf(false)

    // Aufnahme-Scheduler
    private val scheduler = RecordingScheduler()

    fun startScheduler() {
        scope.launch {
            // Ticks every 10 seconds for the lifetime of scope; each call to startScheduler starts
            // another loop.
            while (true) {
                runCatching { scheduler.tick() }.onFailure { DaemonLog.log("scheduler", "Tick fehlgeschlagen: ${it.message}") }
                delay(10_000)
            }
        }
    }

    fun isRecording(): Boolean = scheduler.isRecording()

    private fun buildApi(c: CredStore.Creds): XtreamApi {
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
        // Retrofit requires a base URL ending in '/'.
        return Retrofit.Builder().baseUrl("${c.url}/").client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build().create(XtreamApi::class.java)
    }

    fun restoreSession() {
        // alle gepairten Provider parallel halten
        val providers = CredStore.loadProviders()
        // Without stored sources nothing else is initialized and the UI stays in pairing.
        if (providers.isEmpty()) { state = AppState.Pairing; return }
        allProviders = providers
        apis = providers.map { buildApi(it) }
        // creds and api must be set before loadContent, which reads allProviders and the profile
        // binding itself.
        applyActiveLine()
        loadContent()
        reloadProfileState()
    }

    /** Index der Quelle, die fuer das aktive Profil zugewiesen ist — null = keine Zuweisung.
     *  Gesucht wird nach `key`. */
    private fun boundProviderIndex(): Int? {
        // No active profile, or a profile without a stored key, means no binding.
        val key = ProfileStore.lineKey(ProfileStore.activeId() ?: return null) ?: return null
        val idx = allProviders.indexOfFirst { it.key == key }
        return idx.takeIf { it >= 0 }
    }

    /** Verfuegbare Quellen fuer die Zuweisung: (Index, Anzeigename). */
    fun lines(): List<Pair<Int, String>> =
        allProviders.mapIndexed { i, c ->
            i to c.label.ifBlank { "Line ${i + 1}" }
        }

    /** Aktuelle Quellen-Zuweisung eines Profils fuer den Picker (null wenn keine/veraltet). */
    fun lineLabelFor(profileId: String): String? {
        val key = ProfileStore.lineKey(profileId) ?: return null
        // A stored key that matches no paired source yields null.
        val idx = allProviders.indexOfFirst { it.key == key }.takeIf { it >= 0 } ?: return null
        return allProviders[idx].label.ifBlank { "Line ${idx + 1}" }
    }

    /** Quellen-Zuordnung setzen (null = alle Quellen) und wirksam machen. Greift nur, wenn
     *  das Profil gerade aktiv ist (sonst nur gespeichert — wirkt beim naechsten Wechsel). */
    fun setProfileLine(profileId: String, index: Int?) {
        // An index outside allProviders stores a null key, which removes the binding.
        ProfileStore.setLineKey(profileId, index?.let { allProviders.getOrNull(it)?.key })
        // A profile that is not active only gets the binding stored; it takes effect on the next
        // switch.
        if (profileId == ProfileStore.activeId()) { applyActiveLine(); loadContent() }
    }

    /** Aktive Quelle aus dem Profil ableiten (creds/api/activeLineLabel). Aendert sich der
     *  Provider effektiv, VOD-/Serien-Listen verwerfen. */
    private fun applyActiveLine() {
        // No binding, or a key that matches no paired source, falls back to the first source.
        val idx = boundProviderIndex() ?: 0
        val p = allProviders.getOrNull(idx) ?: return
        // Compared by key; on the first call creds is null, so the VOD and series lists are always
        // reset once.
        val changed = creds?.key != p.key
        creds = p
        api = apis.getOrNull(idx) ?: apis.firstOrNull()
        activeLineLabel = p.label.ifBlank { "Line ${idx + 1}" }
        if (changed) {
            vodCategories = emptyList(); vodMovies = emptyList()
            seriesCategories = emptyList(); seriesShows = emptyList()
            vodError = null; vodLoading = false
        }
    }

    /** Eigener Pair-Call: POST /pair liefert den Token, GET /providers die Zugangsdaten.
     *  Blockiert → ausserhalb des UI-Threads aufrufen.
     *  @return true wenn Zugangsdaten empfangen wurden. */
    fun pairAndLoad(playerId: String, pairingPw: String): Boolean {
        try {
            val conn = (URL("https://backend.example/api/v1/pair")
                    .openConnection() as HttpsURLConnection).apply {
                requestMethod = "POST"; doOutput = true
                connectTimeout = 8000; readTimeout = 8000
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }
            // Both values are URL-encoded so an '&' or '=' in the password cannot split the form
            // fields.
            conn.outputStream.use { it.write("mac=${URLEncoder.encode(playerId, "UTF-8")}&password=${URLEncoder.encode(pairingPw, "UTF-8")}".toByteArray()) }
            if (conn.responseCode != 200) return false
            val token = JSONObject(conn.inputStream.bufferedReader().readText()).getString("token")

            val pconn = (URL("https://backend.example/api/v1/providers").openConnection()
                    as HttpsURLConnection).apply {
                setRequestProperty("Authorization", "Bearer $token")
                connectTimeout = 8000; readTimeout = 8000
            }
            if (pconn.responseCode != 200) return false
            val body = JSONObject(pconn.inputStream.bufferedReader().readText())
            val arr = body.optJSONArray("providers") ?: JSONArray()
            // A successful response with an empty providers array counts as a failed pairing.
            if (arr.length() == 0) return false

            if (body.optBoolean("encrypted", false)) {
                // Verschluesselte Zugangsdaten → Passwort noetig. Profil puffern und
                // in den Entsperr-Zustand wechseln.
                val name = body.optString("name", "Player")
                val salt = body.optString("salt", "")
                // Used when the response carries no iteration count.
                val iter = body.optInt("iterations", 310_000)
                val enc = (0 until arr.length()).map { j ->
                    val p = arr.getJSONObject(j)
                    SecCrypto.EncProvider(p.optString("label", ""),
                        p.optString("cipher_server_url", ""), p.optString("cipher_username", ""),
                        p.optString("cipher_password", ""))
                }
                pendingUnlock = SecCrypto.UnlockPayload(name, salt, iter, enc)
                state = AppState.NeedsUnlock(body.optString("name", "Player"))
                // True here means only that the encrypted payload is buffered; credentials are
                // saved later by unlockWithSecPw.
                return true
            }

            // getString throws on a missing field, which the catch below turns into false for the
            // whole pairing.
            val providers = (0 until arr.length()).map { j ->
                val p = arr.getJSONObject(j)
                CredStore.Creds(p.getString("server_url"), p.getString("username"),
                    p.getString("password"), p.optString("label", ""))
            }
            CredStore.saveProviders(providers)            // alle gepairten Provider parallel
            allProviders = providers
            apis = providers.map { buildApi(it) }
            applyActiveLine()
            loadContent()
            return true
        } catch (_: Throwable) {
            return false
        }
    }

    /** Passwort eingegeben: Schluessel ableiten, Zugangsdaten entschluesseln, speichern, laden.
     *  Blockiert → ausserhalb des UI-Threads aufrufen.
     *  @return false, wenn keine gueltigen Zugangsdaten entstehen. */
    fun unlockWithSecPw(password: String): Boolean {
        val u = pendingUnlock ?: return false
        val playerId = CredStore.playerId()
        val key = SecCrypto.deriveKey(password, u.saltB64, u.iterations)
        val providers = u.providers.map { ep ->
            CredStore.Creds(
                SecCrypto.decryptField(key, ep.cipherServerUrl, playerId),
                SecCrypto.decryptField(key, ep.cipherUsername, playerId),
                SecCrypto.decryptField(key, ep.cipherPassword, playerId),
                ep.label)
        }.filter { it.url.isNotBlank() && it.user.isNotBlank() }
        if (providers.isEmpty()) return false
        CredStore.saveProviders(providers)
        allProviders = providers
        apis = providers.map { buildApi(it) }
        applyActiveLine()
        // pendingUnlock is cleared only on success, so a wrong password can be retried with the
        // same payload.
        pendingUnlock = null
        loadContent()
        return true
    }

    /** Entsperren mit dem Sicherheits-Passwort, abseits des UI-Threads. */
    suspend fun unlock(password: String): Boolean = withContext(Dispatchers.IO) { unlockWithSecPw(password) }

    /** Entsperren abgebrochen → zurueck ins Pairing. */
    fun cancelUnlock() { pendingUnlock = null; state = AppState.Pairing }

    /**
     * Laedt Kategorien + Live-Streams aller Quellen nacheinander, fuehrt gleichnamige
     * Kategorien zusammen und setzt danach den Ready-Zustand.
     */
    private fun loadContent() {
        // Set synchronously before the coroutine starts, so the UI switches to loading
        // immediately.
        state = AppState.Loading
        scope.launch {
            try {
                // Snapshot, so the loop works on one consistent list even if allProviders is
                // replaced meanwhile.
                val providers = allProviders
                if (providers.isEmpty()) return@launch
                val allKanaele = mutableListOf<LiveStream>()
                val allKategorien = mutableListOf<Category>()
                providers.forEachIndexed { idx, c ->
                    val a = apis.getOrNull(idx) ?: return@forEachIndexed
                    // Timeouts apply per source, 30 s for categories and 60 s for streams; a
                    // timeout on any single source throws and turns the whole load into
                    // AppState.Error.
                    val kats = withTimeout(30_000) { a.getLiveCategories(c.user, c.pass) }
                    val streams = withTimeout(60_000) { a.getLiveStreams(c.user, c.pass) }
                    val katNamen = kats.associate { k -> k.id to k.name }
                    // providerIndex is the position in allProviders at load time; streamUrlFor and
                    // timeshiftUrlFor use it to pick that channel's own credentials.
                    streams.forEach { s -> s.categoryName = katNamen[s.categoryId] ?: ""; s.providerIndex = idx }
                    allKanaele += streams
                    // A category whose id an earlier source already gives to another name gets an id of
                    // its own, so the two groups never share one; channels find theirs by name below.
                    allKategorien += kats.map { k -> if (allKategorien.any { it.id == k.id && it.name.trim().lowercase() != k.name.trim().lowercase() }) k.copy(id = "$idx:${k.id}") else k }
                }
                // Vorspann-/Info-Eintraege ("####") gar nicht erst anzeigen
                val clean = allKanaele.filter { "####" !in it.name }
                // Kanal-Kategorien quell-uebergreifend auf EINE kanonische Kategorie mergen
                // (nach Name), damit eine geteilte Gruppe nur an EINER Stelle steht.
                val catalogue = LinkedHashMap<String, String>()
                // putIfAbsent keeps the id of the first category seen for each trimmed, lowercased
                // name, so "Sport " from one source and "sport" from a later one both resolve to
                // the earlier source's id.
                for (k in allKategorien) catalogue.putIfAbsent(k.name.trim().lowercase(), k.id)
                for (s in clean) {
                    val key = s.categoryName.trim().lowercase()
                    // Channels with a blank category name, or a name with no catalogue entry, keep
                    // their own categoryId untouched.
                    if (key.isNotEmpty()) catalogue[key]?.let { s.categoryId = it }
                }
                // distinctBy also keeps the first occurrence per normalized name, which is the
                // same id stored in catalogue, so every remapped channel id matches a listed
                // category.
                val cats = allKategorien.distinctBy { it.name.trim().lowercase() }
                // Profil mit zugewiesener Quelle → nur deren Kanaele + deren Gruppenleiste.
                val bound = boundProviderIndex()
                if (bound != null) {
                    val kanaele = clean.filter { it.providerIndex == bound }
                    // Category ids are taken from the bound source's channels after remapping, so
                    // a merged group can appear even when its canonical entry came from another
                    // source.
                    val katIds = kanaele.map { it.categoryId }.toSet()
                    state = AppState.Ready(cats.filter { it.id in katIds }, kanaele)
                } else {
                    state = AppState.Ready(cats, clean)
                }
                loadXmltvEpg()
                loadVod(); loadSeries()          // VOD-/Serien-Tab im Hintergrund mitladen
            } catch (e: Exception) {
                state = AppState.Error("Kanäle laden fehlgeschlagen: ${e.message}")
            }
        }
    }

    fun retry() = loadContent()

    /** VOD-Kategorien + Filme im Hintergrund laden (Xtream). Laeuft nicht doppelt. */
    fun loadVod() {
        val c = creds ?: return; val a = api ?: return
        // vodLoading is set on the calling thread before launch, so a second call arriving during
        // the load returns here.
        if (vodLoading) return
        vodLoading = true; vodError = null
        scope.launch {
            try {
                val cats = withTimeout(30_000) { a.getVodCategories(c.user, c.pass) }
                val movies = withTimeout(60_000) { a.getVodStreams(c.user, c.pass) }
                val katNamen = cats.associate { it.id to it.name }
                movies.forEach { it.categoryName = katNamen[it.categoryId] ?: "" }
                vodCategories = cats; vodMovies = movies
            } catch (e: Exception) {
                vodError = "VOD laden fehlgeschlagen: ${e.message}"
            } finally { vodLoading = false }
        }
    }

    /** Serien-Kategorien + Serien im Hintergrund laden. */
    fun loadSeries() {
        val c = creds ?: return; val a = api ?: return
        scope.launch {
            try {
                val cats = withTimeout(30_000) { a.getSeriesCategories(c.user, c.pass) }
                val shows = withTimeout(60_000) { a.getSeries(c.user, c.pass) }
                val katNamen = cats.associate { it.id to it.name }
                shows.forEach { it.categoryName = katNamen[it.categoryId] ?: "" }
                seriesCategories = cats; seriesShows = shows
            } catch (_: Exception) { /* still — Fehler werden ignoriert */ }
        }
    }

    /** Episoden einer Serie laden (on demand). */
    suspend fun fetchSeriesInfo(seriesId: String): SeriesInfo? {
        val c = creds ?: return null; val a = api ?: return null
        // Any failure, including the 15 s timeout, yields null instead of throwing to the caller.
        return try { withTimeout(15_000) { a.getSeriesInfo(c.user, c.pass, seriesId) } } catch (_: Throwable) { null }
    }

    /** TMDB-Metadaten on demand. */
    fun fetchTmdb(tmdbId: String?, onResult: (TmdbMeta.MovieMeta) -> Unit) {
        val id = tmdbId ?: return
        scope.launch(Dispatchers.IO) { TmdbMeta.fetchMovie(id)?.let(onResult) }
    }

    /**
     * A direct URL wins; otherwise the channel's own source, falling back to the active one when
     * the index is out of range.
     */
    fun streamUrlFor(channel: LiveStream): String? =
        channel.directUrl ?: (allProviders.getOrNull(channel.providerIndex) ?: creds)?.streamUrl(channel.streamId)

    /**
     * Demo-Modus: statische Demo-Liste starten — kein Server.
     * Nutzt denselben Ready-State und dieselbe UI.
     */
    fun startDemoMode() {
        state = AppState.Ready(listOf(DemoChannels.category()), DemoChannels.build())
        // Fallback-EPG laden, damit der Guide gefuellt ist
        scope.launch { if (XmltvEpg.loadFallback()) fallbackReady.value = true }
    }

    /** Catchup/Timeshift-URL (Xtream timeshift) zum gegebenen Start in der Vergangenheit. */
    fun timeshiftUrlFor(channel: LiveStream, startTs: Long, hours: Int): String? =
        (allProviders.getOrNull(channel.providerIndex) ?: creds)?.timeshiftUrl(channel.streamId, startTs, hours)

    /**
     * Laedt Sendungstitel fuer einen Kanal per Short-EPG: Titel sind base64,
     * Zeiten "yyyy-MM-dd HH:mm:ss". Ergebnis landet in epgCache[streamId].
     */
    fun epgFor(channel: LiveStream) {
        val id = channel.streamId
        if (epgCache.containsKey(id)) return          // schon geholt (auch leer)
        // add returns false when the id is already present, so only one caller per stream id
        // proceeds even across threads.
        if (!epgInFlight.add(id)) return               // schon unterwegs
        // The in-flight mark is dropped here so a later call can try again once credentials exist.
        val c = creds ?: run { epgInFlight.remove(id); return }
        scope.launch { epgSemaphore.withPermit {
            try {
                val e = withTimeout(8_000) { api?.getShortEpg(c.user, c.pass, id) }
                epgCache[id] = (e?.epgListings ?: emptyList()).map { entry ->
                    entry.copy(
                        title = entry.title?.let { decodeB64(it) } ?: entry.title,
                        start = entry.start?.let { fmtTime(it) },
                        end = entry.end?.let { fmtTime(it) }
                    )
                }
            } catch (_: Exception) { epgCache[id] = emptyList() }
            finally { epgInFlight.remove(id) }
        } }
    }

    /** Short-EPG fuer die ersten [count] Kanaele vorab anfordern. */
    fun prefetchEpg(channels: List<LiveStream>, count: Int = 30) {
        for (ch in channels.take(count)) epgFor(ch)
    }

    /** XMLTV-EPG neu laden */
    fun epgNachladen() {
        loadXmltvEpg(forceRefresh = true)
    }

    private fun loadXmltvEpg(forceRefresh: Boolean = false) {
        val c = creds ?: return
        scope.launch { if (XmltvEpg.load(c, forceRefresh)) xmltvReady.value = true }
    }

    /**
     * Aktuelle + naechste Sendung. XMLTV-Match ueber epgChannelId; ohne epgChannelId
     * Fallback ueber den Kanalnamen.
     */
    fun nowNext(ch: LiveStream): Pair<XmltvProgramme?, XmltvProgramme?> {
        val xn = XmltvEpg.getNowAndNext(ch.epgChannelId)
        // XMLTV data wins as soon as either the current or the next entry is found.
        if (xn.first != null || xn.second != null) return xn

        // Fallback (wenn kein epgChannelId)
        if (ch.epgChannelId.isNullOrBlank()) {
            return XmltvEpg.fallbackNowAndNext(ch.name)
        }

        return Pair(null, null)
    }

    // Base64-Titel dekodieren; bei Fehler der Originaltext
    private fun decodeB64(s: String): String? =
        try { String(Base64.getDecoder().decode(s.trim()), Charsets.UTF_8).trim() } catch (e: Exception) { s }

    // "yyyy-MM-dd HH:mm:ss" → "HH:mm"; sonst unveraendert
    private fun fmtTime(xt: String): String =
        try { xt.split(" ").getOrNull(1)?.take(5) ?: xt } catch (e: Exception) { xt }

    // --- Profil-Favoriten / Zuletzt / Merkliste (reicht an die Stores weiter) ---
    fun toggleFavorite(streamId: String) { favorites = FavoritesStore.toggle(streamId) }
    fun markWatched(streamId: String) { recentIds = FavoritesStore.markWatched(streamId) }
    fun isMarked(kind: String, id: String) = watchItems.any { it.kind == kind && it.id == id }
    fun toggleWatch(item: WatchItem) { watchItems = WatchlistStore.toggle(item) }
    fun removeWatch(kind: String, id: String) { watchItems = WatchlistStore.remove(kind, id) }
    fun clearWatchlist() { watchItems = WatchlistStore.clear() }

    /** Nach Profilwechsel: Datenwelt des Profils neu aufbauen */
    fun reloadProfileState() {
        activeProfileId = ProfileStore.activeId()
        favorites = FavoritesStore.favorites(); recentIds = FavoritesStore.recentIds()
        // The in-flight set is cleared as well, so the new profile can fetch ids that were still
        // pending.
        watchItems = WatchlistStore.items(); epgCache.clear(); epgInFlight.clear()
        vodCategories = emptyList(); vodMovies = emptyList()
        seriesCategories = emptyList(); seriesShows = emptyList()
        vodError = null; vodLoading = false
        // Quellen-Zuordnung des Profils beruecksichtigen
        applyActiveLine(); loadContent()
    }

    // ---- Panel: Status + Support ----
    /** GET /api/v1/player/info?mac= → (exists, active). null = Server/Offline. */
    fun fetchPlayerStatus(playerId: String): Pair<Boolean, Boolean>? = try {
        val conn = (URL("https://backend.example/api/v1/player/info?mac=${URLEncoder.encode(playerId, "UTF-8")}")
            .openConnection() as HttpsURLConnection).apply {
            connectTimeout = 5000; readTimeout = 5000
        }
        if (conn.responseCode != 200) null else {
            val o = JSONObject(conn.inputStream.bufferedReader().readText())
            // optBoolean yields false for missing fields, so an empty object reads as (false,
            // false).
            o.optBoolean("exists") to o.optBoolean("active")
        }
    } catch (_: Throwable) { null }

    /** POST /api/v1/support (App → Panel). false bei Netz-/Panel-Fehler. */
    fun sendSupport(mac: String, message: String): Boolean = try {
        val payload = JSONObject().put("mac", mac).put("message", message)
            .put("app_version", BuildInfo.VERSION)
        val conn = (URL("https://backend.example/api/v1/support")
            .openConnection() as HttpsURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = 8000; readTimeout = 8000
            setRequestProperty("Content-Type", "application/json")
        }
        conn.outputStream.use { it.write(payload.toString().toByteArray()) }
        // Only HTTP 200 counts as delivered.
        conn.responseCode == 200
    } catch (_: Throwable) { false }

    /** EPG-Cache verwerfen und XMLTV-Status zuruecksetzen. */
    fun clearEpg() {
        xmltvReady.value = false
        XmltvEpg.clearCache()
    }
}
