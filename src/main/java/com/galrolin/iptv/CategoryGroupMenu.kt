/*
 * Shows the group menu for one sidebar group while catMenuFor holds a category, closing it by
 * setting that state back to null. The dialog takes one of two forms depending on catMenuMulti.
 * The single form calls CategoryPrefs.move or hide for that one category. The multi form keeps a
 * local set of marked ids and passes it to the CategoryPrefs block operations. Each change ends by
 * incrementing catsVersion, so callers that key remembered group lists on that counter compute
 * them again.
 */
package com.galrolin.iptv

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Gruppenmenü einer Gruppenleiste ([scope] von [CategoryPrefs]: "live", "movies" oder "series"),
 * offen solange [catMenuFor] gesetzt ist. Einzelmodus: die Gruppe verschieben oder ausblenden.
 * Mehrfachmodus ([catMenuMulti]): Gruppen markieren, den markierten Block verschieben, aus- oder
 * einblenden, alle einblenden. [shown] ist die angezeigte Reihenfolge, [cats] alle Gruppen.
 */
@Composable
fun CategoryGroupMenu(
    scope: String,
    cats: List<Category>,
    shown: List<Category>,
    catMenuFor: MutableState<Category?>,
    catMenuMulti: MutableState<Boolean>,
    catsVersion: MutableState<Int>,
) {
    // Draws nothing while no category is set; the dialog exists only as long as the caller keeps
    // catMenuFor non-null.
    val cat = catMenuFor.value ?: return
    val close = { catMenuFor.value = null }
    // Incrementing catsVersion is the only signal the caller gets that the preferences changed;
    // LiveTvScreen keys shownCats and hiddenCats on it, so leaving this out would leave the
    // sidebar stale.
    val changed = { catsVersion.value++ }
    if (!catMenuMulti.value) {
        AlertDialog(onDismissRequest = close, containerColor = card, title = { Text(cat.name) },
            text = { Column {
                // The move buttons leave the dialog open so a group can be stepped several places;
                // shown is passed as the current visible order, with -1 for up and 1 for down.
                TextButton({ CategoryPrefs.move(scope, cat.id, shown, -1); changed() }) { Text(I18n.s("▲ Nach oben")) }
                TextButton({ CategoryPrefs.move(scope, cat.id, shown, 1); changed() }) { Text(I18n.s("▼ Nach unten")) }
                // Hiding also closes the dialog, unlike moving.
                TextButton({ CategoryPrefs.hide(scope, cat.id); changed(); close() }) { Text(I18n.s("Ausblenden")) }
            } },
            confirmButton = { TextButton(close) { Text(I18n.s("Schließen")) } })
        // Ends here so the multi-mode dialog below is not composed as well.
        return
    }
    // The marked set starts with the group the menu was opened for.
    var marked by remember { mutableStateOf(setOf(cat.id)) }
    // Not remembered, so the hidden ids are read again each time this dialog composes.
    val hidden = CategoryPrefs.hiddenIds(scope, cats)
    AlertDialog(onDismissRequest = close, containerColor = card, title = { Text(I18n.s("Gruppen sortieren / ausblenden")) },
        text = { Column {
            LazyColumn(Modifier.heightIn(max = 360.dp)) {
                // Visible groups come first in their shown order, then the hidden groups in the
                // order of cats, so hidden ones can also be marked and shown again.
                items(shown + cats.filter { it.id in hidden }) { c ->
                    Row(Modifier.fillMaxWidth().clickable { marked = if (c.id in marked) marked - c.id else marked + c.id },
                        verticalAlignment = Alignment.CenterVertically) {
                        // The checkbox has no change handler of its own; the row's clickable above
                        // toggles the id in marked.
                        Checkbox(c.id in marked, null)
                        Text(if (c.id in hidden) c.name + "  (" + I18n.s("ausgeblendet") + ")" else c.name,
                            color = if (c.id in hidden) textDim else textHi)
                    }
                }
            }
            Row {
                // The set becomes a list for CategoryPrefs; true goes with the up button and false
                // with the down button.
                TextButton({ CategoryPrefs.moveBlock(scope, marked.toList(), shown, true); changed() }) { Text(I18n.s("▲ Nach oben")) }
                TextButton({ CategoryPrefs.moveBlock(scope, marked.toList(), shown, false); changed() }) { Text(I18n.s("▼ Nach unten")) }
            }
            Row {
                // These actions keep the dialog open and keep the marks, so several steps can be
                // applied to the same selection.
                TextButton({ CategoryPrefs.hideMany(scope, marked.toList()); changed() }) { Text(I18n.s("Ausblenden")) }
                TextButton({ CategoryPrefs.unhideMany(scope, marked.toList()); changed() }) { Text(I18n.s("Einblenden")) }
                // Ignores the marks and acts on the whole scope.
                TextButton({ CategoryPrefs.unhideAll(scope); changed() }) { Text(I18n.s("Alle einblenden")) }
            }
        } },
        confirmButton = { TextButton(close) { Text(I18n.s("Schließen")) } })
}
