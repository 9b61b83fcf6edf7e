/*
 * Lays out three columns: the channels, the programmes still to come on the selected channel, and
 * the planned timers together with the recorded .ts files. Timers, files and the recording flag
 * are read outside Compose, so a LaunchedEffect increments tick every two seconds and the values
 * keyed on tick are read again. Actions that change them also increment tick so the change shows
 * at once. Choosing a programme sets pendingProgramme, and the confirmation dialog builds the
 * output file and adds a RecordingStore.Recording for it.
 */
package com.galrolin.iptv

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Recordings: pick a channel, pick one of its programmes from the guide and plan it as a timer;
 * list and delete timers; list the recorded files and play them.
 */
@Composable
fun RecordingsScreen(vm: DesktopViewModel, state: AppState.Ready, onPlay: (File, String, String) -> Unit) {
    val selectedChannel = remember { mutableStateOf<LiveStream?>(null) }
    val pendingProgramme = remember { mutableStateOf<XmltvProgramme?>(null) }
    // Timers, files and the recording flag live outside Compose: read them again every 2 s.
    var tick by remember { mutableStateOf(0) }
    // The loop runs as long as the screen is in composition and is cancelled when it leaves.
    LaunchedEffect(Unit) { while (true) { delay(2_000); tick++ } }
    // Only timers still to come or running; the store keeps finished ones.
    val timers = remember(tick) { runCatching { RecordingStore.load() }.getOrDefault(emptyList()).filter { it.endEpoch > System.currentTimeMillis() }.sortedBy { it.startEpoch } }
    val files = remember(tick) {
        // listFiles returns null when the folder is missing or cannot be read, which gives an
        // empty list here; only the exact extension "ts" matches, and the newest file comes first.
        File(AppSettings.recordingsDir()).listFiles { f -> f.extension == "ts" }?.sortedByDescending { it.lastModified() } ?: emptyList()
    }
    val recording = remember(tick) { vm.isRecording() }
    val channels = state.channels
    val ch = selectedChannel.value
    // Looks up by EPG channel id and falls back to matching by name when that gives nothing;
    // programmes that have not ended yet remain, including the one running now.
    val progs = remember(ch, tick, vm.xmltvReady.value) {
        if (ch == null) emptyList() else XmltvEpg.programmesFor(ch.epgChannelId).ifEmpty { XmltvEpg.programmesForName(ch.name) }
            .filter { it.stop > System.currentTimeMillis() }
    }
    // A new formatter is made on each composition and formats in the default locale.
    val zeit = SimpleDateFormat("dd.MM. HH:mm", Locale.getDefault())

    Row(Modifier.fillMaxSize().padding(20.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Column(Modifier.weight(1f)) {
            Text(I18n.s("Sender"), color = textHi, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            LazyColumn(Modifier.padding(top = 8.dp)) {
                items(channels.size, key = ChannelItemKeyAt({ "${it.providerIndex}:${it.streamId}" }, channels), contentType = ChannelContentTypeAt(ChannelNoContentType, channels)) { i ->
                    val c = channels[i]
                    // The highlight uses data-class equality, which compares the constructor
                    // fields of LiveStream.
                    Text(c.name, color = if (c == ch) accent else textHi, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.fillMaxWidth().clickable(onClick = ChannelSelectClick(c, selectedChannel)).padding(vertical = 6.dp))
                }
            }
        }
        Column(Modifier.weight(1f)) {
            Text(ch?.name ?: I18n.s("Sender wählen"), color = textHi, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            if (ch != null && progs.isEmpty()) Text(I18n.s("Kein Programm für diesen Sender."), color = textMid, fontSize = 13.sp)
            LazyColumn(Modifier.padding(top = 8.dp)) {
                // Programme rows are keyed by their start time.
                items(progs.size, key = ProgrammeItemsKey({ (it as XmltvProgramme).start }, progs),
                    contentType = ProgrammeItemsContentType(ProgrammeItemsDefaultContentType, progs)) { i ->
                    ProgrammeItemContent(progs, pendingProgramme)(this, i)
                }
            }
        }
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Shown only while vm.isRecording() reported true at the last tick.
            if (recording) item { Text(I18n.s("● Aufnahme läuft"), color = danger, fontWeight = FontWeight.Bold) }
            item { Text(I18n.s("Geplante Aufnahmen"), color = textHi, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
            // The "t:" and "f:" prefixes keep timer keys and file keys apart within this one
            // LazyColumn.
            items(timers, key = { "t:" + it.id }) { r ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("${r.channelName} · ${r.title}", color = textHi, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The start shows day, month and time, while the end shows only hours and
                        // minutes.
                        Text(zeit.format(Date(r.startEpoch)) + " – " + XmltvEpg.hhmm(r.endEpoch), color = textMid, fontSize = 12.sp)
                    }
                    Text(I18n.s("🗑"), color = danger, fontSize = 18.sp,
                        modifier = Modifier.clickable { RecordingStore.remove(r.id); tick++ }.padding(horizontal = 10.dp))
                }
            }
            item { Text(I18n.s("Aufnahmen"), color = textHi, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp)) }
            items(files, key = { "f:" + it.name }) { f ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(f.nameWithoutExtension, color = textHi, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Bytes are divided into mebibytes and rounded to whole numbers; 5_242_880
                        // bytes gives "5 MB".
                        Text("%.0f MB".format(f.length() / (1024.0 * 1024)), color = textMid, fontSize = 12.sp)
                    }
                    Text(I18n.s("▶"), color = accent, fontSize = 20.sp,
                        modifier = Modifier.clickable { onPlay(f, f.nameWithoutExtension, f.name) }.padding(horizontal = 10.dp))
                }
            }
        }
    }

    val p = pendingProgramme.value
    // The dialog needs both a pending programme and a selected channel.
    if (p != null && ch != null) {
        AlertDialog(
            onDismissRequest = { pendingProgramme.value = null },
            title = { Text(I18n.s("Aufnahme planen?")) },
            text = { Text("${ch.name}: ${XmltvEpg.hhmm(p.start)} – ${XmltvEpg.hhmm(p.stop)} ${p.title}") },
            confirmButton = {
                TextButton({
                    // Without a stream URL nothing is stored, but the dialog still closes below.
                    val url = vm.streamUrlFor(ch)
                    if (url != null) {
                        // The stamp is the programme start in local time, in the form
                        // yyyyMMdd_HHmm.
                        val stamp = SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault()).format(Date(p.start))
                        // Every character other than letters, digits, dot, underscore and hyphen
                        // becomes an underscore, so "Das Erste HD" gives "Das_Erste_HD" followed
                        // by _stamp.ts.
                        val out = File(AppSettings.recordingsDir(), ch.name.replace(Regex("[^A-Za-z0-9._-]"), "_") + "_$stamp.ts")
                        // A failure while storing the timer is swallowed, and the dialog closes as
                        // usual.
                        runCatching { RecordingStore.add(RecordingStore.Recording(RecordingStore.newId(), ch.streamId, ch.name, p.title,
                            p.start, p.stop, "epg", out.absolutePath, url)) }
                    }
                    // Clears the pending programme and increments tick so a new timer is listed at
                    // once.
                    pendingProgramme.value = null; tick++
                }) { Text(I18n.s("Aufnehmen"), color = accent) }
            },
            dismissButton = { TextButton({ pendingProgramme.value = null }) { Text(I18n.s("Abbrechen")) } },
        )
    }
}
