/*
 * Shows live TV as a group sidebar and a channel list for the chosen group or for the favourites;
 * the EPG grid can replace both. Group and channel preferences are not observed by Compose, so the
 * counters catsVersion and chanVersion are incremented after each change and serve as keys for the
 * remembered lists. The group menu, channel menu and PIN prompt are composed after the layout and
 * appear whenever their MutableState holds a value. Playing a locked channel goes through pinFor
 * and ParentalControl.verify before onPlay is called.
 */
package com.galrolin.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

/** Live-TV: Gruppenspalte, Kanalliste, Gruppen- und Kanalmenü, PIN-Abfrage, Programm-Gitter. */
@Composable
fun LiveTvScreen(vm: DesktopViewModel, state: AppState.Ready, onPlay: (LiveStream) -> Unit, onMultiView: () -> Unit) {
    // Screen state is created here and handed down as MutableState objects so item builders and
    // dialogs can write it; selectedCat holds a category id, and null means all channels.
    val selectedCat = remember { mutableStateOf<String?>(null) }
    val favMode = remember { mutableStateOf(false) }
    val catMenuMulti = remember { mutableStateOf(false) }
    val catMenuFor = remember { mutableStateOf<Category?>(null) }
    // Counter that CategoryGroupMenu and the hidden-groups item increment after changing group
    // preferences.
    val catsVersion = remember { mutableStateOf(0) }
    val channelMenuFor = remember { mutableStateOf<LiveStream?>(null) }
    val pinFor = remember { mutableStateOf<LiveStream?>(null) }
    // Counter incremented after each ChannelPrefs change so that channels and hiddenChannels below
    // are computed again.
    var chanVersion by remember { mutableStateOf(0) }
    var showGrid by remember { mutableStateOf(false) }

    // Recomputed only when the categories or catsVersion change.
    val shownCats = remember(state.categories, catsVersion.value) { CategoryPrefs.applyTo("live", state.categories) }
    val hiddenCats = remember(state.categories, catsVersion.value) { CategoryPrefs.hiddenIds("live", state.categories).size }
    // Kanäle der Auswahl vor ChannelPrefs (Basis für das Verschieben), danach sichtbar + sortiert.
    val base = when {
        // Favourites mode takes precedence, so a group left selected is ignored while favourites
        // are shown.
        favMode.value -> state.channels.filter { it.streamId in vm.favorites }
        selectedCat.value != null -> state.channels.filter { it.categoryId == selectedCat.value }
        else -> state.channels
    }
    // remember compares base by list equality, so a freshly filtered list with the same contents
    // reuses the earlier result until chanVersion changes.
    val channels = remember(base, chanVersion) { ChannelPrefs.apply(base) }
    // Counts hidden channels across all channels, not only the current selection, so the banner
    // shows the overall total.
    val hiddenChannels = remember(state.channels, chanVersion) { state.channels.count { ChannelPrefs.isHidden(it.streamId) } }
    val listState = rememberLazyListState()
    // Restarts whenever the list or the first visible row changes and passes the channels from
    // that row onward; scrolled to index 30 of 100 channels, it hands over the 70 starting at
    // index 30.
    LaunchedEffect(channels, listState.firstVisibleItemIndex) { vm.prefetchEpg(channels.drop(listState.firstVisibleItemIndex)) }

    // The grid replaces the whole row; the second argument is true when either the XMLTV or the
    // fallback guide is ready, and the last callback returns to the list.
    if (showGrid) {
        EpgGridScreen(channels, vm.xmltvReady.value || vm.fallbackReady.value, null, { vm.epgNachladen() },
            { PlayChannelClick(it, onPlay, pinFor)() }, { showGrid = false })
    } else Row(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.width(240.dp).fillMaxHeight().background(sidebar)) {
            item { AllChannelsItem(selectedCat, favMode)(this) }
            item { FavoritesItem(vm, favMode, selectedCat)(this) }
            val catItem = CategoryItem(shownCats, selectedCat, favMode, catMenuMulti, catMenuFor)
            // The CategoryItem builder is created once per content pass and called for each index.
            items(shownCats.size, CategoryItemKeyAt({ it.id }, shownCats), CategoryContentTypeAt(CategoryNoContentType, shownCats)) { index ->
                catItem(this, index)
            }
            // The entry for hidden groups is added only when at least one group is hidden.
            if (hiddenCats > 0) item { HiddenCatsItem(hiddenCats, catsVersion)(this) }
            item { GroupSortItem(shownCats, catMenuMulti, catMenuFor) }
            item { MarkGroupsItem(shownCats, catMenuMulti, catMenuFor)(this) }
        }
        Column(Modifier.weight(1f).fillMaxHeight()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Without favourites mode, the title is the name of the selected category; it
                // falls back to Alle Kanäle when nothing is selected or the id is not found among
                // the categories.
                val title = when {
                    favMode.value -> I18n.s("Favoriten")
                    else -> state.categories.firstOrNull { it.id == selectedCat.value }?.name ?: I18n.s("Alle Kanäle")
                }
                Text(title, color = textHi, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(10.dp))
                // Counts the channels after ChannelPrefs has filtered and sorted them.
                Text(I18n.sf("{0} Kanäle", channels.size), color = textMid, fontSize = 13.sp)
                Spacer(Modifier.weight(1f))
                LiveButton(I18n.s("📅 Programm")) { showGrid = true }
                Spacer(Modifier.width(8.dp))
                LiveButton(I18n.s("▦ Multi-View"), onMultiView)
            }
            if (hiddenChannels > 0) {
                // Unhides every channel and increments chanVersion, so the count drops to zero and
                // the banner goes away on the next composition.
                Text(I18n.sf("⚙ {0} Kanäle ausgeblendet — alle einblenden", hiddenChannels),
                    Modifier.fillMaxWidth().clickable { ChannelPrefs.unhideAll(); chanVersion++ }.padding(horizontal = 16.dp, vertical = 6.dp),
                    color = textMid, fontSize = 12.sp)
            }
            // The same listState is read by the LaunchedEffect above to know which rows are
            // visible.
            LazyColumn(Modifier.fillMaxSize(), listState) {
                val chItem = ChannelItem(channels, vm, onPlay, pinFor, channelMenuFor)
                // The key joins providerIndex and streamId, so channels with equal stream ids from
                // different lines still get distinct keys.
                items(channels.size, ChannelItemKeyAt({ "${it.providerIndex}:${it.streamId}" }, channels), ChannelContentTypeAt(ChannelNoContentType, channels)) { index ->
                    chItem(this, index)
                }
            }
        }
    }

    // Called on every composition; it draws nothing while catMenuFor is null, and it receives all
    // categories alongside the shown ones.
    CategoryGroupMenu("live", state.categories, shownCats, catMenuFor, catMenuMulti, catsVersion)

    channelMenuFor.value?.let { ch ->
        val close: () -> Unit = { channelMenuFor.value = null; chanVersion++ }
        // Read while the menu is composed so the current sort mode can be marked.
        val mode = ChannelPrefs.sortMode()
        MenuDialog(ch.name, close) {
            MenuEntry(if (ch.streamId in vm.favorites) I18n.s("★ Aus Favoriten entfernen") else I18n.s("☆ Zu Favoriten")) { vm.toggleFavorite(ch.streamId); close() }
            MenuEntry(I18n.s("Kanal ausblenden")) { ChannelPrefs.hide(ch.streamId); close() }
            val locked = ChannelPrefs.isLocked(ch.streamId)
            MenuEntry(if (locked) I18n.s("🔓 Entsperren") else I18n.s("🔒 Sperren (PIN)")) { ChannelPrefs.setLocked(ch.streamId, !locked); close() }
            // Moves are made within base, the selection before ChannelPrefs, not within the
            // displayed channels.
            MenuEntry(I18n.s("▲ Nach oben")) { ChannelPrefs.move(base, ch, -1); close() }
            MenuEntry(I18n.s("▼ Nach unten")) { ChannelPrefs.move(base, ch, 1); close() }
            Row {
                // The strings "num", "name" and "manual" are handed to ChannelPrefs as they stand;
                // the filled circle marks the one equal to the current mode.
                listOf("num" to I18n.s("Nummer"), "name" to I18n.s("Name"), "manual" to I18n.s("Manuell")).forEach { (m, label) ->
                    MenuEntry((if (m == mode) "● " else "○ ") + label) { ChannelPrefs.setSortMode(m); close() }
                }
            }
        }
    }

    // pin and wrong are remembered inside this block, so they leave composition when pinFor is
    // cleared and the next prompt starts empty.
    pinFor.value?.let { ch ->
        var pin by remember { mutableStateOf("") }
        var wrong by remember { mutableStateOf(false) }
        AlertDialog(onDismissRequest = { pinFor.value = null },
            confirmButton = { TextButton(onClick = {
                if (ParentalControl.verify(pin)) { pinFor.value = null; onPlay(ch) } else wrong = true
            }) { Text(I18n.s("OK")) } },
            dismissButton = { TextButton(onClick = { pinFor.value = null }) { Text(I18n.s("Abbrechen")) } },
            title = { Text(I18n.sf("🔒 {0} ist gesperrt", ch.name)) },
            text = { Column {
                // Any edit clears wrong, so the error message disappears as soon as the user types
                // again.
                OutlinedTextField(pin, { pin = it; wrong = false }, label = { Text(I18n.s("PIN")) }, singleLine = true,
                    isError = wrong, visualTransformation = PasswordVisualTransformation())
                if (wrong) Text(I18n.s("Falsche PIN"), color = danger, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
            } }, containerColor = card)
    }
}

@Composable
private fun LiveButton(label: String, onClick: () -> Unit) {
    // clickable comes before padding in the chain, so the padded area is part of the click target.
    Text(label, Modifier.background(card, RoundedCornerShape(7.dp)).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 7.dp),
        color = accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun MenuDialog(title: String, onClose: () -> Unit, content: @Composable () -> Unit) {
    // Both dismissing and the Schließen button call onClose; in the channel menu that is close,
    // which also increments chanVersion.
    AlertDialog(onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text(I18n.s("Schließen")) } },
        title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        text = { Column { content() } }, containerColor = card)
}

@Composable
private fun MenuEntry(label: String, onClick: () -> Unit) {
    // The padding follows clickable, so the whole padded area reacts to clicks.
    Text(label, Modifier.clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 8.dp), color = textHi, fontSize = 14.sp)
}

/** Kanalzeile: Nummer, Logo, Name, Jetzt/Danach, Provider-Badge, Favoriten-Stern. */
@Composable
fun ChannelRow(ch: LiveStream, vm: DesktopViewModel, fav: Boolean, onToggleFav: () -> Unit, onClick: () -> Unit, onLongClick: () -> Unit) {
    // Keyed on both guide flags, so now and next are looked up again once either guide becomes
    // ready.
    val (jetzt, danach) = remember(ch, vm.xmltvReady.value, vm.fallbackReady.value) { vm.nowNext(ch) }
    val epgText = if (jetzt != null || danach != null) {
        listOfNotNull(jetzt?.let { "${XmltvEpg.hhmm(it.start)}  ${it.title}" },
            danach?.let { "${I18n.s("Danach")}: ${XmltvEpg.hhmm(it.start)}  ${it.title}" })
    } else {
        // Without now/next data, falls back to the first two cached short-EPG entries with their
        // raw start strings, and a null start or title becomes empty; the pieces are joined with a
        // centred dot.
        vm.epgCache[ch.streamId].orEmpty().take(2).map { "${it.start ?: ""}  ${it.title ?: ""}" }
    }.joinToString("   ·   ")
    // Long click and click are supplied by the caller, so the menu and play behaviour are decided
    // outside this row.
    Row(Modifier.fillMaxWidth().combinedClickable(onLongClick = onLongClick, onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Text(ch.num?.toString() ?: "", Modifier.width(40.dp), color = textDim, fontSize = 13.sp)
        // The fixed 56×32 box keeps the names aligned even when there is no logo.
        Box(Modifier.size(width = 56.dp, height = 32.dp).padding(end = 8.dp)) {
            if (!ch.logoUrl.isNullOrEmpty()) AsyncImage(ch.logoUrl, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }
        Column(Modifier.weight(1f)) {
            Text(ch.name, color = textHi, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (epgText.isNotBlank()) Text(epgText, color = textMid, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The line badge appears only when more than one provider is loaded.
        if (vm.allProviders.size > 1) ProviderBadge(ch.providerIndex)
        Text(if (fav) "★" else "☆", color = if (fav) accent else textDim, fontSize = 20.sp,
            modifier = Modifier.clickable(onClick = onToggleFav).padding(horizontal = 10.dp))
    }
}

/** Kleines Kennzeichen der Line (L1, L2 …), aus der ein Kanal stammt. */
@Composable
fun ProviderBadge(providerIndex: Int) {
    // providerIndex is zero-based, so index 0 is shown as L1.
    Text("L${providerIndex + 1}", Modifier.padding(end = 8.dp).background(accent.copy(alpha = 0.2f), RoundedCornerShape(4.dp))
        .padding(horizontal = 6.dp, vertical = 2.dp), color = accent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
}
