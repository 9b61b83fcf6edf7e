/*
 * Builds the settings tab as one scrolling column of titled cards. Values kept in AppSettings are
 * copied into local state on first composition. Each control writes the new value to its store
 * first, then updates the local copy so the screen shows it. Stores not backed by Compose state
 * are read inside remember blocks keyed on the rev counter, and every change to them increments
 * it: the parental PIN, the profiles, guide readiness and profile lines. The panel status is
 * fetched once on the IO dispatcher when the screen appears, and support messages are sent from a
 * coroutine tied to the screen.
 */
package com.galrolin.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Settings: language, playback, folders, daemon, window, parental PIN, profiles, guide, panel, version. */
@Composable
fun SettingsScreen(vm: DesktopViewModel) {
    // Scope for sending support messages; its coroutines end when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Stores outside Compose (profiles, PIN, guide) are read again after each change.
    var rev by remember { mutableStateOf(0) }
    // Each of these values is read from AppSettings only once, when the screen first composes;
    // changes made elsewhere while the screen is shown do not reach these copies.
    var engine by remember { mutableStateOf(AppSettings.engine()) }
    var mpvHw by remember { mutableStateOf(AppSettings.mpvHwDecoding()) }
    var decoding by remember { mutableStateOf(AppSettings.decodingMode()) }
    var cacheSecs by remember { mutableStateOf(AppSettings.cacheSeconds()) }
    var timeshift by remember { mutableStateOf(AppSettings.timeshiftEnabled()) }
    var timeshiftDir by remember { mutableStateOf(AppSettings.timeshiftDir()) }
    var recDir by remember { mutableStateOf(AppSettings.recordingsDir()) }
    var autostart by remember { mutableStateOf(AppSettings.daemonAutostartEnabled()) }
    var onTop by remember { mutableStateOf(AppSettings.alwaysOnTop()) }
    // The PIN input lives only on screen and is cleared after each set or disable attempt.
    var pin by remember { mutableStateOf("") }
    var pinMsg by remember { mutableStateOf<String?>(null) }
    var newProfile by remember { mutableStateOf("") }
    // Read once and reused for both the status query and support messages.
    val playerId = remember { CredStore.playerId() }
    // Null means the panel gave no answer. Otherwise first tells whether the player is known and
    // second whether a playlist is stored. statusLoaded separates "still loading" from a null
    // answer.
    var status by remember { mutableStateOf<Pair<Boolean, Boolean>?>(null) }
    var statusLoaded by remember { mutableStateOf(false) }
    var support by remember { mutableStateOf("") }
    var supportMsg by remember { mutableStateOf<String?>(null) }
    // Runs once each time the screen enters composition; the blocking call is moved to the IO
    // dispatcher.
    LaunchedEffect(Unit) { status = withContext(Dispatchers.IO) { vm.fetchPlayerStatus(playerId) }; statusLoaded = true }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(I18n.s("Einstellungen"), color = textHi, fontSize = 22.sp, fontWeight = FontWeight.Bold)

        Abschnitt(I18n.s("Sprache")) {
            // Highlights the current language code; a picked code is looked up among the available
            // languages and ignored if it matches none.
            Wahl(I18n.alle.map { it.code to it.label }, I18n.sprache.code) { code -> I18n.alle.find { it.code == code }?.let { I18n.setze(it) } }
        }

        Abschnitt(I18n.s("Wiedergabe")) {
            Text(I18n.s("Player-Engine"), color = textMid, fontSize = 13.sp)
            // Reads the engine back from AppSettings after setting it, so the highlight shows what
            // the store holds rather than the tapped code.
            Wahl(listOf("vlc" to "VLC", "mpv" to "mpv"), engine) { AppSettings.setEngine(it); engine = AppSettings.engine() }
            Schalter(I18n.s("mpv: Hardware-Dekodierung"), mpvHw) { AppSettings.setMpvHwDecoding(it); mpvHw = it }
            Text(I18n.s("VLC: Dekodierung"), color = textMid, fontSize = 13.sp)
            Wahl(listOf("auto" to I18n.s("Automatisch"), "hw" to I18n.s("Hardware"), "sw" to I18n.s("Software")), decoding) {
                AppSettings.setDecodingMode(it); decoding = it
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(I18n.s("Puffer (Sekunden)"), color = textHi, fontSize = 14.sp, modifier = Modifier.weight(1f))
                // Each button stores the value one second away and then reads it back. Any
                // adjustment the store applies is therefore what the counter shows.
                TextButton({ AppSettings.setCacheSeconds(cacheSecs - 1); cacheSecs = AppSettings.cacheSeconds() }) { Text("−", color = accent) }
                Text("$cacheSecs", color = textHi, fontSize = 14.sp)
                TextButton({ AppSettings.setCacheSeconds(cacheSecs + 1); cacheSecs = AppSettings.cacheSeconds() }) { Text("+", color = accent) }
            }
            Schalter(I18n.s("Timeshift (Live pausieren)"), timeshift) { AppSettings.setTimeshiftEnabled(it); timeshift = it }
            // Every keystroke is saved at once; nothing here checks that the folder exists.
            OutlinedTextField(timeshiftDir, { timeshiftDir = it; AppSettings.setTimeshiftDir(it) }, label = { Text(I18n.s("Timeshift-Ordner")) },
                singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(recDir, { recDir = it; AppSettings.setRecordingsDir(it) }, label = { Text(I18n.s("Aufnahme-Ordner")) },
                singleLine = true, modifier = Modifier.fillMaxWidth())
        }

        Abschnitt(I18n.s("System")) {
            Schalter(I18n.s("Aufnahme-Daemon beim Anmelden starten"), autostart) {
                // Keeps the stored flag and DaemonAutostart in step before moving the switch.
                AppSettings.setDaemonAutostartEnabled(it); DaemonAutostart.setEnabled(it); autostart = it
            }
            Schalter(I18n.s("Fenster immer im Vordergrund"), onTop) {
                // If no window is registered, only the stored flag changes; nothing is applied to
                // a window here.
                AppSettings.setAlwaysOnTop(it); FullscreenController.window?.isAlwaysOnTop = it; onTop = it
            }
        }

        Abschnitt(I18n.s("Jugendschutz-PIN")) {
            // Re-read whenever rev changes, which both the set and the disable actions bump.
            val enabled = remember(rev) { ParentalControl.isEnabled }
            Text(if (enabled) I18n.s("PIN ist aktiv.") else I18n.s("Keine PIN gesetzt."), color = textMid, fontSize = 13.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Non-digits are dropped as they are typed, so "12a3" becomes "123"; editing also
                // clears an earlier error message.
                OutlinedTextField(pin, { pin = it.filter(Char::isDigit); pinMsg = null }, label = { Text(I18n.s("PIN")) }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(), modifier = Modifier.width(160.dp))
                if (enabled) {
                    // Only the current PIN switches it off.
                    TextButton({ if (ParentalControl.verify(pin)) { ParentalControl.disable(); rev++ } else pinMsg = I18n.s("Falsche PIN."); pin = "" }) {
                        Text(I18n.s("PIN deaktivieren"), color = accent)
                    }
                } else {
                    // Enabled only from four digits on: "123" keeps the button off, "1234" turns
                    // it on.
                    TextButton({ ParentalControl.setPin(pin); pin = ""; rev++ }, enabled = pin.length >= 4) { Text(I18n.s("PIN setzen"), color = accent) }
                }
            }
            pinMsg?.let { Text(it, color = danger, fontSize = 13.sp) }
        }

        Abschnitt(I18n.s("Profile")) {
            // Creating or deleting a profile and changing a profile's line all bump rev, so the
            // list is re-read after each of them.
            val profiles = remember(rev) { ProfileStore.list() }
            Text(I18n.sf("Aktive Line: {0}", vm.activeLineLabel), color = textMid, fontSize = 13.sp)
            // The no-profile row selects null. After any selection the view model reloads its
            // profile-dependent state.
            ProfilZeile(I18n.s("Ohne Profil"), vm.activeProfileId == null, { ProfileStore.setActive(null); vm.reloadProfileState() }) {}
            profiles.forEach { p ->
                ProfilZeile(p.name, vm.activeProfileId == p.id, { ProfileStore.setActive(p.id); vm.reloadProfileState() }) {
                    // Whether this profile's line menu is open.
                    var open by remember { mutableStateOf(false) }
                    Box {
                        // Shows the line assigned to this profile, or the all-lines label when
                        // none is set; re-read when rev changes.
                        TextButton({ open = true }) { Text(remember(rev) { vm.lineLabelFor(p.id) } ?: I18n.s("Alle Lines"), color = accent) }
                        DropdownMenu(open, { open = false }) {
                            DropdownMenuItem({ Text(I18n.s("Alle Lines")) }, { vm.setProfileLine(p.id, null); open = false; rev++ })
                            vm.lines().forEach { (i, label) ->
                                DropdownMenuItem({ Text(label) }, { vm.setProfileLine(p.id, i); open = false; rev++ })
                            }
                        }
                    }
                    // Deleting bumps rev before the view model reloads, so both the list and the
                    // active marker refresh.
                    Text(I18n.s("🗑"), color = danger, fontSize = 18.sp,
                        modifier = Modifier.clickable { ProfileStore.delete(p.id); rev++; vm.reloadProfileState() }.padding(horizontal = 10.dp))
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(newProfile, { newProfile = it }, label = { Text(I18n.s("Neues Profil")) }, singleLine = true, modifier = Modifier.width(240.dp))
                // The name is trimmed before creation, and the button stays off for blank or
                // all-space input. The colour argument is fixed here.
                TextButton({ ProfileStore.create(newProfile.trim(), 0xFFFFC94D); newProfile = ""; rev++ }, enabled = newProfile.isNotBlank()) {
                    Text(I18n.s("Anlegen"), color = accent)
                }
            }
        }

        Abschnitt(I18n.s("Programmführer (EPG)")) {
            // Reading vm.xmltvReady subscribes this block to that state and uses its value as a
            // key. Readiness is therefore re-read when the view model reports a change or when rev
            // is bumped.
            val ready = vm.xmltvReady.value.let { remember(rev, it) { XmltvEpg.isReady() } }
            Text(if (ready) I18n.s("Guide geladen.") else I18n.s("Guide nicht geladen."), color = textMid, fontSize = 13.sp)
            // A last-refresh time of zero or less hides the line. Otherwise the time is formatted
            // as day.month.year hour:minute in the default locale.
            if (XmltvEpg.lastRefreshMs > 0) Text(I18n.sf("Zuletzt aktualisiert: {0}",
                SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(XmltvEpg.lastRefreshMs))), color = textMid, fontSize = 13.sp)
            Row {
                // Both actions bump rev so the ready text is re-read at once; a reload that
                // finishes later is picked up through vm.xmltvReady.
                TextButton({ vm.epgNachladen(); rev++ }) { Text(I18n.s("Guide neu laden"), color = accent) }
                TextButton({ vm.clearEpg(); rev++ }) { Text(I18n.s("Guide-Cache leeren"), color = accent) }
            }
        }

        Abschnitt(I18n.s("Panel")) {
            Text(I18n.sf("Player-ID: {0}", playerId), color = textHi, fontSize = 14.sp)
            val s = status
            // The cases are checked in order: loading, no answer, unknown player, no playlist,
            // then active.
            Text(when {
                !statusLoaded -> I18n.s("Status wird geladen…")
                s == null -> I18n.s("Panel nicht erreichbar — bitte Internetverbindung prüfen.")
                !s.first -> I18n.s("Player unbekannt — bitte zuerst auf portal.example anmelden.")
                !s.second -> I18n.s("Noch keine Playlist hinterlegt.")
                else -> I18n.s("Player ist im Panel aktiv.")
            }, color = textMid, fontSize = 13.sp)
            OutlinedTextField(support, { support = it; supportMsg = null }, label = { Text(I18n.s("Nachricht an den Support")) },
                modifier = Modifier.fillMaxWidth())
            TextButton({
                // The text is captured before launching, so edits made while sending don't change
                // what is sent.
                val text = support
                scope.launch {
                    val ok = withContext(Dispatchers.IO) { vm.sendSupport(playerId, text) }
                    // Runs after the IO call returns. The field is cleared only on success, so a
                    // failed message can be sent again.
                    supportMsg = if (ok) I18n.s("Nachricht gesendet.") else I18n.s("Senden fehlgeschlagen.")
                    if (ok) support = ""
                }
            }, enabled = support.isNotBlank()) { Text(I18n.s("Senden"), color = accent) }
            supportMsg?.let { Text(it, color = textMid, fontSize = 13.sp) }
        }

        Text(I18n.sf("Version {0}", BuildInfo.VERSION), color = textDim, fontSize = 12.sp)
    }
}

@Composable
private fun Abschnitt(titel: String, content: @Composable ColumnScope.() -> Unit) {
    // Card container: the title in the accent colour, then the caller's content spaced 6 dp apart.
    // The content runs in ColumnScope, so it can use ColumnScope modifiers.
    Column(Modifier.fillMaxWidth().background(card, RoundedCornerShape(10.dp)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(titel, color = accent, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

/** A row of choices; the chosen one is highlighted. */
@Composable
private fun Wahl(optionen: List<Pair<String, String>>, wert: String, onWahl: (String) -> Unit) {
    Row {
        // An option is highlighted when its code equals wert. A click only reports the code; the
        // caller decides what to store and what wert becomes.
        optionen.forEach { (code, label) ->
            Text(label, color = if (code == wert) accentDark else textHi, fontSize = 14.sp,
                modifier = Modifier.padding(end = 8.dp).background(if (code == wert) accent else sidebar, RoundedCornerShape(6.dp))
                    .clickable { onWahl(code) }.padding(horizontal = 12.dp, vertical = 6.dp))
        }
    }
}

@Composable
private fun Schalter(label: String, wert: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = textHi, fontSize = 14.sp, modifier = Modifier.weight(1f))
        // The switch shows wert and reports the flipped value. The caller must update wert, or the
        // switch stays where it is.
        Switch(wert, onChange)
    }
}

@Composable
private fun ProfilZeile(name: String, aktiv: Boolean, onWaehlen: () -> Unit, extra: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A filled circle marks the active profile and a hollow one marks the rest. Only the name
        // area selects, which leaves the extra content its own clicks.
        Text((if (aktiv) "● " else "○ ") + name, color = if (aktiv) accent else textHi, fontSize = 14.sp,
            modifier = Modifier.weight(1f).clickable(onClick = onWaehlen).padding(vertical = 6.dp))
        extra()
    }
}
