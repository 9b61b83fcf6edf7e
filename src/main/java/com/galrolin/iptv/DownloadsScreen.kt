/*
 * Lists the movie downloads from VodDownloader.items, one LazyColumn entry per item.
 * DownloadItemContent draws the main part of each entry, and this screen adds an error or progress
 * line plus a pause or resume button for every item whose status is not "complete". Deleting is a
 * two-step flow: the content sets deleteConfirmFor, and the dialog at the end asks before calling
 * VodDownloader.delete. Played files reach onPlay as a File built from the path passed back by the
 * content.
 */
package com.galrolin.iptv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

/** Downloads: list with progress, pause/resume, delete after a confirmation, play a finished file. */
@Composable
fun DownloadsScreen(vm: DesktopViewModel, onPlay: (File, String, String) -> Unit) {
    val deleteConfirmFor = remember { mutableStateOf<DownloadItem?>(null) }
    // Read on each composition and not copied into Compose state here, so the list shows whatever
    // VodDownloader.items holds when the screen recomposes.
    val items = VodDownloader.items
    Column(Modifier.fillMaxSize().padding(20.dp)) {
        Text(I18n.s("Downloads"), color = textHi, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        if (items.isEmpty()) Text(I18n.s("Noch keine Downloads."), color = textMid, modifier = Modifier.padding(top = 12.dp))
        LazyColumn(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Entries are keyed by the download id.
            items(items.size, key = ItemKeyAt(items) { it.id }) { i ->
                val d = items[i]
                DownloadItemContent(items, i, { path, title, id -> onPlay(File(path), title, id) }, deleteConfirmFor)
                // Completed items get no extra row; for the others an error text takes the place
                // of the progress bar.
                if (d.status != "complete") Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) {
                        if (d.error != null) Text(d.error, color = danger, fontSize = 12.sp)
                        else if (d.totalBytes > 0) LinearProgressIndicator({ d.downloadedBytes.toFloat() / d.totalBytes }, Modifier.fillMaxWidth(), color = accent)
                    }
                    // Every status other than "running" shows Fortsetzen, so a paused item and one
                    // in error are both offered a resume.
                    if (d.status == "running") TextButton({ VodDownloader.pause(d.id) }) { Text(I18n.s("Pausieren"), color = accent) }
                    else TextButton({ VodDownloader.resume(d.id) }) { Text(I18n.s("Fortsetzen"), color = accent) }
                }
            }
        }
    }
    // Composed outside the list so it sits above the whole screen; confirming, cancelling and
    // dismissing all clear deleteConfirmFor, which closes it.
    deleteConfirmFor.value?.let { d ->
        AlertDialog(
            onDismissRequest = { deleteConfirmFor.value = null },
            title = { Text(I18n.s("Download löschen?")) },
            text = { Text(d.title) },
            confirmButton = { TextButton({ VodDownloader.delete(d.id); deleteConfirmFor.value = null }) { Text(I18n.s("Löschen"), color = danger) } },
            dismissButton = { TextButton({ deleteConfirmFor.value = null }) { Text(I18n.s("Abbrechen")) } },
        )
    }
}
