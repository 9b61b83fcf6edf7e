/*
 * Top-level Compose UI for the desktop player. App creates one DesktopViewModel, restores the
 * session and starts its scheduler, then picks a screen from vm.state: pairing, unlock, a spinner,
 * an error with retry, or the tabbed main view. In the ready state, local state holds the open tab
 * and which overlay is showing. Movie and series details, the live player, multi-view and the VOD
 * player are drawn after the tab content in the same Box, so they sit on top of it, and each one
 * closes by resetting its state to null or false. Pairing runs pairingFlow off the UI thread, and
 * unlocking passes the typed password to vm.unlock.
 */
package com.galrolin.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Dark palette.
val bg = Color(0xFF0B0E14)
val sidebar = Color(0xFF11172A)
val card = Color(0xFF10141F)
val textHi = Color(0xFFE8EEFC)
val textMid = Color(0xFF8FA3C8)
val accent = Color(0xFFFFC94D)        // warm gold
/**
 * Same value as bg; it serves as onPrimary in the theme and as the content color on accent-filled
 * buttons, so their labels match the background.
 */
val accentDark = Color(0xFF0B0E14)
val danger = Color(0xFFFF6B6B)
val textDim = Color(0xFF5C6B8A)

@Composable
fun App() {
    // remember keeps one view model across recompositions; all screens below share this instance.
    val vm = remember { DesktopViewModel() }
    // Keyed on Unit, so this runs once when App enters composition, not on every recomposition;
    // restoreSession is called before startScheduler.
    LaunchedEffect(Unit) { vm.restoreSession(); vm.startScheduler() }

    // The selected tab starts at LIVE and only changes through the TabBar callback.
    var tab by remember { mutableStateOf(Tab.LIVE) }
    var liveChannel by remember { mutableStateOf<LiveStream?>(null) }   // non-null => fullscreen live
    var multiView by remember { mutableStateOf(false) }
    var vodPlaying by remember { mutableStateOf<VodPlaying?>(null) }     // non-null => fullscreen vod
    // Non-null shows the series detail overlay, which is closed by setting it back to null.
    var showSeries by remember { mutableStateOf<SeriesStream?>(null) }
    // Non-null shows the movie detail overlay; its play callback fills vodPlaying.
    var selectedMovie by remember { mutableStateOf<VodStream?>(null) }

    // Invalidate and repaint the window a couple of times after the
    // full-screen players open or close.
    LaunchedEffect(liveChannel, vodPlaying, multiView) {
        // Two passes, after 50 ms and then 150 ms more. If any key changes before both run, the
        // effect restarts and the pending delays are cancelled. invokeLater runs the repaint on
        // the Swing event thread, and a null window skips it through the safe calls.
        delay(50)
        SwingUtilities.invokeLater { FullscreenController.window?.invalidate(); FullscreenController.window?.repaint() }
        delay(150)
        SwingUtilities.invokeLater { FullscreenController.window?.invalidate(); FullscreenController.window?.repaint() }
    }

    // Maps the palette onto Material roles, so stock components such as Button and
    // CircularProgressIndicator pick up the accent without per-call colors.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = accent, onPrimary = accentDark, background = bg, onBackground = textHi,
            surface = card, onSurface = textHi,
        ),
    ) {
        // Keyed on the language version, so a language switch redraws every screen.
        key(I18n.version) { Box(Modifier.fillMaxSize().background(bg), contentAlignment = Alignment.TopStart) {
            // Copied into a local so the when branches can smart-cast s to each AppState subtype
            // and read its fields.
            val s = vm.state
            when (s) {
                is AppState.Pairing -> PairingScreen(vm)
                is AppState.NeedsUnlock -> UnlockScreen(vm, s.name)
                is AppState.Loading -> CenteredBox { CircularProgressIndicator(color = accent) }
                is AppState.Error -> CenteredBox {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(s.message, color = danger)
                        // Retry runs the same restoreSession call as startup.
                        Button(onClick = { vm.restoreSession() }) { Text("Retry") }
                    }
                }
                is AppState.Ready -> {
                    Column(Modifier.fillMaxSize()) {
                        TabBar(tab) { tab = it }
                        // weight(1f) gives the tab content all the height left below the tab bar.
                        Box(Modifier.weight(1f)) {
                            when (tab) {
                                Tab.LIVE -> LiveTvScreen(vm, s, { liveChannel = it }, onMultiView = { multiView = true })
                                Tab.MOVIES -> MoviesScreen(vm, { showSeries = it }, { selectedMovie = it })
                                Tab.SERIES -> SeriesScreen(vm, onOpenSeries = { showSeries = it })
                                Tab.WATCHLIST -> WatchlistScreen(vm, onOpenMovie = { selectedMovie = it }, onOpenSeries = { showSeries = it })
                                Tab.SEARCH -> SearchScreen(vm, s, onPlayLive = { liveChannel = it }, onOpenMovie = { selectedMovie = it }, onOpenSeries = { showSeries = it })
                                // A downloaded file plays through the VOD player from its file:
                                // URI, with no poster, no series flag and no next-episode action.
                                Tab.DOWNLOADS -> DownloadsScreen(vm) { file, title, id ->
                                    vodPlaying = VodPlaying(title, file.toPath().toUri().toString(), "vod:download:$id", id, null, false, null)
                                }
                                // Recordings use the same local-file URI path and key form as
                                // downloads.
                                Tab.RECORDINGS -> RecordingsScreen(vm, s) { file, title, id ->
                                    vodPlaying = VodPlaying(title, file.toPath().toUri().toString(), "vod:download:$id", id, null, false, null)
                                }
                                Tab.SETTINGS -> SettingsScreen(vm)
                            }
                        }
                    }

                    // The movie URL needs credentials; when vm.creds is null the play callback
                    // does nothing and the detail screen stays open. A missing container extension
                    // falls back to mp4.
                    selectedMovie?.let { m ->
                        MovieDetailScreen(vm, m, { selectedMovie = null }) { forceStartPos ->
                            val c = vm.creds
                            if (c != null) {
                                val url = c.movieUrl(m.streamId, m.containerExtension ?: "mp4")
                                val key = "vod:movie:${m.streamId}"
                                vodPlaying = VodPlaying(m.name, url, key, m.streamId, m.poster(), false, null, forceStartPos)
                            }
                        }
                    }

                    // Play returns without effect if idx is outside allEps or there are no
                    // credentials. The title falls back to "Episode N" when the episode has no
                    // title.
                    showSeries?.let { show ->
                        SeriesDetailScreen(vm, show, { showSeries = null }) { allEps, idx, forceStartPos ->
                            val ep = allEps.getOrNull(idx) ?: return@SeriesDetailScreen
                            val c = vm.creds ?: return@SeriesDetailScreen
                            val url = c.seriesUrl(ep.id, ep.containerExtension ?: "mp4")
                            val key = "series:${ep.id}"
                            val title = "${show.name} \u2014 ${ep.title ?: "Episode ${ep.episodeNum}"}"
                            // Plays the episode after the one at i, if there is one; each queued episode
                            // gets its own next action, to the end of the list.
                            fun nextAfter(i: Int): (() -> Unit)? = allEps.getOrNull(i + 1)?.let { nextEp ->
                                {
                                    // This body runs only when the player calls the action, so
                                    // nextAfter(i + 1) is built at that point and the chain stays
                                    // one closure ahead. With 4 episodes and idx 2, the action
                                    // plays index 3 and passes nextAfter(3), which is null because
                                    // index 4 is missing. Queued episodes pass null as the forced
                                    // start position.
                                    val nextKey = "series:${nextEp.id}"
                                    val nextTitle = "${show.name} \u2014 ${nextEp.title ?: "Episode ${nextEp.episodeNum}"}"
                                    vodPlaying = VodPlaying(
                                        nextTitle, c.seriesUrl(nextEp.id, nextEp.containerExtension ?: "mp4"), nextKey,
                                        nextEp.id, show.cover, true, nextAfter(i + 1), null, show.seriesId,
                                    )
                                }
                            }
                            // Only the chosen episode gets forceStartPos. Its next action is built
                            // with nextAfter(idx).
                            vodPlaying = VodPlaying(title, url, key, ep.id, show.cover, true, nextAfter(idx), forceStartPos, show.seriesId)
                        }
                    }

                    // When streamUrlFor returns null, liveChannel is reset during composition, so
                    // the next recomposition shows no player.
                    liveChannel?.let { ch ->
                        val url = vm.streamUrlFor(ch)
                        if (url != null) {
                            LivePlayerScreen(ch, url, vm, { liveChannel = null })
                        } else {
                            liveChannel = null
                        }
                    }

                    // Multi-view receives every channel of the ready state, not only the selected
                    // one.
                    if (multiView) {
                        MultiViewScreen(s.channels, vm, { multiView = false })
                    }

                    // Drawn last, so the VOD player covers every other overlay.
                    vodPlaying?.let { vp ->
                        key(vp.key) {
                            VodPlayerScreen(vp, vm, { vodPlaying = null })
                        }
                    }
                }
            }
        } }
    }
}

@Composable
fun CenteredBox(content: @Composable BoxScope.() -> Unit) {
    // Fills the available space and centers its content on both axes.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center, content = content)
}

@Composable
fun TabBar(selected: Tab, onSelect: (Tab) -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(sidebar).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title uses the same accent color as the selected tab label.
        Text(I18n.s("Galrolin IPTV"), color = accent, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(24.dp))
        // One clickable label per tab; the selected one is highlighted
        Tab.entries.forEach { t ->
            val active = t == selected
            Text(
                t.label,
                color = if (active) accent else textMid,
                fontSize = 14.sp,
                fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                modifier = Modifier.clickable { onSelect(t) }.padding(horizontal = 14.dp, vertical = 6.dp),
            )
        }
    }
}

/**
 * Pairing with the panel, off the UI thread: reports progress and the outcome through [onMessage]
 * and, when it fails, why, from the panel's status of this player.
 */
suspend fun pairingFlow(vm: DesktopViewModel, playerId: String, pairingPw: String, onMessage: (String) -> Unit) {
    onMessage(I18n.s("Prüfe Player-ID und Playlist…"))
    // A successful pair-and-load ends the flow with the connected message. Only a failure goes on
    // to query the panel.
    if (withContext(Dispatchers.IO) { vm.pairAndLoad(playerId, pairingPw) }) {
        onMessage(I18n.s("Verbunden — Playlist wird geladen."))
        return
    }
    // status is nullable. Null means the panel could not be reached, first tells whether the
    // player is known, and second tells whether a playlist is stored. For example, (true, false)
    // gives the no-playlist message, and (true, true) falls through to the generic failure.
    val status = withContext(Dispatchers.IO) { vm.fetchPlayerStatus(playerId) }
    onMessage(when {
        status == null -> I18n.s("Panel nicht erreichbar — bitte Internetverbindung prüfen.")
        !status.first -> I18n.s("Player unbekannt — bitte zuerst auf portal.example anmelden.")
        !status.second -> I18n.s("Noch keine Playlist hinterlegt.")
        else -> I18n.s("Verbindung fehlgeschlagen — bitte erneut versuchen.")
    })
}

@Composable
fun PairingScreen(vm: DesktopViewModel) {
    // The ID and password are read once when the screen enters composition and are used for
    // display, copying and pairing.
    val playerId = remember { CredStore.playerId() }
    val pairingPw = remember { CredStore.pairingPw() }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    // Holds the last copy notice. Nothing here clears it, so it stays until the screen leaves
    // composition.
    var copied by remember { mutableStateOf<String?>(null) }
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Below 840 dp of height, the QR code shrinks from 180 to 130 dp, paddings and fonts
        // shrink, and the numbered instructions are dropped: the full layout with a copy hint and
        // a message under the buttons needs about 830 dp.
        val compact = maxHeight < 840.dp     // klein aufgezogenes Fenster -> kompaktes Layout
        val qrSize = if (compact) 130.dp else 180.dp
        Column(
            Modifier.fillMaxSize().padding(if (compact) 12.dp else 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(I18n.s("Galrolin Player"), color = accent, fontSize = if (compact) 26.sp else 38.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(I18n.s("Player freischalten"), color = Color.Gray, fontSize = 15.sp)
            Spacer(Modifier.height(if (compact) 10.dp else 28.dp))

            // Zugangsdaten
            Column(
                Modifier.background(card, MaterialTheme.shapes.large)
                    .padding(horizontal = if (compact) 20.dp else 36.dp, vertical = if (compact) 12.dp else 22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Text(I18n.s("Deine Player-ID"), color = textMid, fontSize = 13.sp)
                // Clicking the ID copies it to the system clipboard and shows the notice below.
                Text(playerId, color = textHi, fontSize = if (compact) 18.sp else 26.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { clipboard.setText(AnnotatedString(playerId)); copied = "Player-ID kopiert" })
                Spacer(Modifier.height(14.dp))
                Text(I18n.s("Dein Passwort"), color = textMid, fontSize = 13.sp)
                Text(pairingPw, color = accent, fontSize = if (compact) 18.sp else 26.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { clipboard.setText(AnnotatedString(pairingPw)); copied = "Passwort kopiert" })
                copied?.let { Spacer(Modifier.height(6.dp)); Text(it, color = accent, fontSize = 12.sp) }
                Spacer(Modifier.height(14.dp))
                // The QR code encodes the pairing address with both credentials as query values,
                // which are read from CredStore again on every recomposition.
                val url = "https://portal.example/pair?mac=${CredStore.playerId()}&pw=${CredStore.pairingPw()}"
                QrCode(url, Modifier.size(qrSize).clip(RoundedCornerShape(10.dp)).background(Color.White).padding(if (compact) 8.dp else 10.dp))
                Spacer(Modifier.height(6.dp))
                Text(I18n.s("QR-Code mit dem Handy scannen"), color = textMid, fontSize = 12.sp)
            }

            if (!compact) {
                Spacer(Modifier.height(24.dp))
                Text(
                    "1. Gehe auf portal.example\n2. Melde dich mit Player-ID und Passwort an\n3. Hinterlege dort deine Playlist — danach hier auf „Prüfen“ klicken",
                    color = textMid, fontSize = 15.sp, lineHeight = 24.sp
                )
            }
            Spacer(Modifier.height(if (compact) 12.dp else 22.dp))

            // While busy, the buttons are replaced by a spinner, so a second pairing can't be
            // started until the first returns.
            if (busy) {
                CircularProgressIndicator(color = accent)
                msg?.let { Text(it, color = textMid, fontSize = 14.sp, modifier = Modifier.padding(top = 12.dp)) }
            } else {
                // busy is set before launch and cleared after pairingFlow returns. The coroutine
                // belongs to this screen's scope, and every onMessage call replaces msg.
                Button(onClick = { busy = true; msg = "Verbinde mit portal.example…"; scope.launch { pairingFlow(vm, playerId, pairingPw) { msg = it }; busy = false } },
                    colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = accentDark)) { Text(I18n.s("Jetzt verbinden & Prüfen")) }
                Spacer(Modifier.height(10.dp))
                // Demo mode goes straight to the view model and skips pairing.
                OutlinedButton(onClick = { vm.startDemoMode() },
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = accent)) { Text(I18n.s("Demo-Modus (ohne Panel)")) }
                Spacer(Modifier.height(8.dp))
                msg?.let { Text(it, color = textMid, fontSize = 14.sp, modifier = Modifier.padding(top = 10.dp)) }
            }
        }
    }
}

/** Entsperr-Screen: entschlüsselt die Lines mit dem Sicherheits-Passwort. */
@Composable
fun UnlockScreen(vm: DesktopViewModel, name: String) {
    // The typed password stays only in composition state; it reaches the view model only through
    // unlock.
    var pw by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(I18n.s("Galrolin Player"), color = accent, fontSize = 38.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(I18n.s("Lines entschl\u00fcsseln"), color = Color.Gray, fontSize = 15.sp)
        Spacer(Modifier.height(28.dp))
        Column(
            Modifier.background(card, MaterialTheme.shapes.large).padding(horizontal = 36.dp, vertical = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(name, color = textHi, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            Text(
                "Deine Lines sind mit deinem\nSicherheits-Passwort verschl\u00fcsselt.",
                color = textMid, fontSize = 13.sp, lineHeight = 19.sp,
            )
            Spacer(Modifier.height(16.dp))
            OutlinedTextField(
                pw,
                { v: String ->
                    pw = v
                    // Any edit clears the error mark, so the field only shows as wrong for the
                    // text that failed.
                    error = false
                },
                label = { Text(I18n.s("Sicherheits-Passwort")) },
                singleLine = true, isError = error,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.width(280.dp),
            )
            Spacer(Modifier.height(14.dp))
            if (busy) {
                CircularProgressIndicator(color = accent)
            } else {
                Button(
                    onClick = {
                        scope.launch {
                            busy = true
                            error = false
                            val ok = vm.unlock(pw)
                            busy = false
                            if (!ok) error = true
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = accentDark),
                ) { Text(I18n.s("Entsperren"), fontWeight = FontWeight.Bold) }
            }
            if (error) {
                Spacer(Modifier.height(10.dp))
                Text(
                    I18n.s("Falsches Passwort \u2014 bitte erneut versuchen."),
                    color = Color(0xFFE57373), fontSize = 13.sp,
                )
            }
        }
        Spacer(Modifier.height(20.dp))
        // The hint text and the Cancel button below both call cancelUnlock.
        Text(
            "Passwort vergessen? Im Panel zur\u00fccksetzen (l\u00f6scht alle Lines).",
            color = textMid, fontSize = 12.sp,
            modifier = Modifier.clickable { vm.cancelUnlock() },
        )
        Spacer(Modifier.height(8.dp))
        TextButton({ vm.cancelUnlock() }) { Text(I18n.s("Abbrechen"), color = textMid) }
    }
}
