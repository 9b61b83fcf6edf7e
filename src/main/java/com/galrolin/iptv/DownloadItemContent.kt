/*
 * Renders one row of the downloads list, showing the item's title and its downloaded size in
 * megabytes. A play control appears only when VodDownloader.localFile returns a file for the
 * item's id, and tapping it passes that file's absolute path, the title and the id to onPlay. The
 * delete control only stores the item in deleteConfirmFor, so whatever reads that state does the
 * confirming.
 */
package com.galrolin.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Content of one downloaded item row.
 */
@Composable
fun LazyItemScope.DownloadItemContent(
    items: List<DownloadItem>,
    index: Int,
    onPlay: (String, String, String) -> Unit,
    deleteConfirmFor: MutableState<DownloadItem?>,
) {
    // index must be within items' bounds, or the lookup throws.
    val d = items[index]
    // Dividing by a Double keeps fractions, so 2,726,298 bytes gives about 2.6.
    val mb = d.downloadedBytes / (1024.0 * 1024)
    val localFile = VodDownloader.localFile(d.id)
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(card)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the title column the leftover width, which keeps the controls at the
        // right edge.
        Column(Modifier.weight(1f)) {
            Text(d.title, color = textHi, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The "%.0f" format rounds to whole megabytes, so 2.6 is shown as "3 MB".
            Text("%.0f MB".format(mb), color = textMid, fontSize = 12.sp)
        }
        if (localFile != null) {
            Text(I18n.s("▶"), fontSize = 20.sp, color = accent,
                modifier = Modifier.clickable { onPlay(localFile.absolutePath, d.title, d.id) }.padding(horizontal = 10.dp))
        }
        // Tapping here deletes nothing; it only records which item awaits confirmation.
        Text(I18n.s("🗑"), fontSize = 18.sp, color = danger,
            modifier = Modifier.clickable { deleteConfirmFor.value = d }.padding(horizontal = 10.dp))
    }
}
