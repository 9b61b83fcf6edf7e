/*
 * Lets the user pick two to four live channels from a list and then plays them together in a 2x2
 * grid, each cell running its own native player inside an AWT canvas. MultiViewScreen holds three
 * pieces of state: the selection, a started flag and the active index. It shows the picker while
 * not started and the grid afterwards, and ✕ returns to the picker with the selection kept. Each
 * MultiViewCell creates its player per streamId, starts playback once its canvas is displayable,
 * and stops and releases it on disposal. Only the active cell plays sound, and a click on any cell
 * makes it active.
 */
package com.galrolin.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import java.awt.Canvas

@Composable
fun MultiViewScreen(
    channels: List<LiveStream>,
    vm: DesktopViewModel,
    onBack: () -> Unit
) {
    // Kept in click order, which also decides the grid slot: index 0 is top-left, 1 top-right, 2
    // bottom-left and 3 bottom-right.
    var selected by remember { mutableStateOf<List<LiveStream>>(emptyList()) }
    var started   by remember { mutableStateOf(false) }
    // An index into selected rather than a streamId, so after channels are deselected it can point
    // past the end of the list.
    var activeIdx by remember { mutableStateOf(0) }

    if (!started) {
        Column(Modifier.fillMaxSize().background(bg)) {
            Row(Modifier.fillMaxWidth().background(card).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text(I18n.s("←"), color = accent, fontSize = 22.sp,
                    modifier = Modifier.clickable(onClick = onBack).padding(end = 12.dp))
                Text(I18n.s("Multi-View — Kanäle wählen (max. 4)"), color = textHi, fontSize = 16.sp,
                    fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                Text("${selected.size}/4", color = textMid, fontSize = 14.sp)
            }
            LazyColumn(Modifier.weight(1f)) {
                items(channels) { ch ->
                    val isSelected = selected.any { it.streamId == ch.streamId }
                    Row(
                        Modifier.fillMaxWidth()
                            .background(if (isSelected) accent.copy(alpha = 0.15f) else Color.Transparent)
                            .clickable {
                                // A selected row is removed by streamId, and an unselected one is
                                // appended only while fewer than four are chosen. With four
                                // already selected, clicking a fifth channel leaves the list
                                // unchanged.
                                selected = if (isSelected) selected.filter { it.streamId != ch.streamId }
                                           else if (selected.size < 4) selected + ch
                                           else selected
                            }
                            .padding(horizontal = 12.dp, vertical = 7.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(if (isSelected) "☑ " else "☐ ",
                            color = if (isSelected) accent else textDim, fontSize = 18.sp)
                        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                            if (!ch.logoUrl.isNullOrEmpty()) {
                                AsyncImage(model = ImageRequest.Builder(LocalPlatformContext.current).data(ch.logoUrl).build(),
                                    contentDescription = null, contentScale = ContentScale.Fit,
                                    modifier = Modifier.size(width = 56.dp, height = 32.dp).padding(end = 8.dp))
                            }
                            ProviderBadge(ch.providerIndex)
                            Text(ch.name, color = if (isSelected) textHi else textMid, fontSize = 14.sp,
                                overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 2)
                        }
                    }
                }
            }
            // The start button exists only from two selections up, so zero or one channel can
            // never reach the grid.
            if (selected.size >= 2) {
                Box(Modifier.fillMaxWidth().padding(16.dp), Alignment.Center) {
                    // Before switching to the grid, an out-of-range activeIdx is reset to 0. For
                    // example, activeIdx 3 left over from a four-channel run becomes 0 when only
                    // two channels remain.
                    Text("▶ ${selected.size} Kanäle anzeigen",
                        modifier = Modifier.background(accent, RoundedCornerShape(8.dp))
                            .clickable { if (activeIdx >= selected.size) activeIdx = 0; started = true }
                            .padding(horizontal = 28.dp, vertical = 14.dp),
                        color = accentDark, fontWeight = FontWeight.Bold)
                }
            }
        }
        // Ends this composition early so the grid below is never composed alongside the picker.
        return
    }

    // ── Multi-View layout ─────────────────────────────────────────────────────
    Column(Modifier.fillMaxSize().background(Color.Black)) {
        Row(Modifier.fillMaxWidth().background(Color(0xAA0B0E14))
            .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text(I18n.s("←"), color = accent, fontSize = 22.sp,
                modifier = Modifier.clickable(onClick = onBack).padding(end = 12.dp))
            Text("Multi-View (${selected.size})", color = textHi, fontSize = 16.sp)
            Spacer(Modifier.weight(1f))
            // Returns to the selection list with the chosen channels kept; the cells are disposed,
            // which stops and releases their players.
            Text(I18n.s("✕"), color = textHi, fontSize = 18.sp,
                modifier = Modifier.clickable { started = false }.padding(horizontal = 8.dp))
        }

        // Fixed 2x2 grid; empty slots are filled with spacers
        Column(Modifier.fillMaxSize().padding(4.dp)) {
            val cols = 2
            for (row in 0 until 2) {
                Row(Modifier.weight(1f).fillMaxWidth()) {
                    for (col in 0 until cols) {
                        // Slot number from row and column: row 1, col 0 gives 2. With three
                        // channels, slot 3 becomes a Spacer of equal weight, so the other cells
                        // keep their quarter size.
                        val idx = row * cols + col
                        if (idx >= selected.size) { Spacer(Modifier.weight(1f).fillMaxHeight().padding(4.dp)); continue }
                        val ch = selected[idx]
                        // A channel without a stream URL gets an empty string, which the cell
                        // passes to play unchanged.
                        val url = vm.streamUrlFor(ch) ?: ""
                        // Each cell's onClick captures its own idx, so activating a cell only
                        // moves activeIdx and does not touch the selection.
                        MultiViewCell(
                            ch = ch, url = url,
                            isActive = idx == activeIdx,
                            modifier = Modifier.weight(1f).fillMaxHeight().padding(4.dp),
                            onClick = { activeIdx = idx }
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun MultiViewCell(
    ch: LiveStream,
    url: String,
    isActive: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Keyed on streamId, so a different channel in this slot gets a new player, canvas and inited
    // flag. The engine setting is read only when the player is created.
    val player: VodPlayerApi = remember(ch.streamId) {
        if (AppSettings.engine() == "mpv") MpvPlayer() else VlcPlayer()
    }
    val canvas = remember(ch.streamId) { Canvas().also { it.background = java.awt.Color.BLACK } }
    // Set to true just before start() runs, whether or not player.init() then succeeds, so
    // initialisation is attempted at most once per channel.
    var inited by remember(ch.streamId) { mutableStateOf(false) }

    // Stumm-Schalten: aktiver Kanal laut, alle anderen stumm.
    // Nicht beim Start ausführen (erst wenn Player initialisiert).
    LaunchedEffect(isActive) {
        // Keyed only on isActive, so it reruns on every activation change. Until inited is set it
        // does nothing, and the start block applies the first mute state instead.
        if (inited) player.setMuted(!isActive)
    }
    // Stops and releases the player when the cell leaves composition (back, ✕, or a channel change
    // in this slot), so hidden streams do not keep playing and no native player is left behind.
    DisposableEffect(ch.streamId) { onDispose { player.stop(); player.release() } }

    // The native video canvas covers Compose content, so it lies inside the border and above the
    // label, leaving both free.
    Column(
        modifier.clickable(onClick = onClick)
            .background(Color.Black)
            .border(if (isActive) 3.dp else 1.dp, if (isActive) accent else Color(0xFF1A2130))
            .padding(3.dp)
    ) {
        // The native canvas is wrapped in a SwingPanel so it fills the space above the label.
        SwingPanel(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            factory = {
                if (!inited) {
                    // The canvas is handed to the player before init() is called.
                    player.videoCanvas = canvas
                    // Klicks landen im Video-Canvas, nicht bei Compose: dort die Zelle hörbar schalten.
                    canvas.addMouseListener(object : java.awt.event.MouseAdapter() { override fun mouseClicked(e: java.awt.event.MouseEvent) { onClick() } })
                    // Deferred as a lambda so the same steps can run either at once or later from
                    // the hierarchy listener. Playback and muting happen only when init() returns
                    // true.
                    val start = {
                        if (player.init()) {
                            player.play(url, false, false, null, 0L)
                            player.setMuted(!isActive)    // beim Start: aktiver am Anfang, rest stumm
                        }
                    }
                    // When the canvas is already displayable, playback starts at once. Otherwise a
                    // hierarchy listener waits for it to become displayable, and its !inited check
                    // stops the repeated hierarchy events from starting playback more than once.
                    if (canvas.isDisplayable) { inited = true; start() }
                    else canvas.addHierarchyListener {
                        if (!inited && canvas.isDisplayable) { inited = true; start() }
                    }
                }
                canvas
            }
        )
        // Channel label under the video
        Row(
            Modifier.fillMaxWidth()
                .background(Color(0xAA0B0E14))
                .padding(horizontal = 8.dp, vertical = 5.dp)
        ) {
            // The accent-coloured name marks the audible cell even where the thicker border is
            // hard to see.
            Text(ch.name, color = if (isActive) accent else textHi, fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
    }
}
