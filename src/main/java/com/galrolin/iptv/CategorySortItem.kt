/*
 * Renders the accent-colored, localized row for sorting or hiding groups. A tap opens the category
 * menu in multi mode, with the first shown category as its target.
 */
package com.galrolin.iptv

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class CategorySortItem(
    private val shownCats: List<Category>,
    private val catMenuMulti: MutableState<Boolean>,
    private val catMenuFor: MutableState<Category?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val label = I18n.s("\u2699 Gruppen sortieren / ausblenden")
        // Keyed on shownCats, so a new list gives a new lambda. With an empty list the menu opens
        // with catMenuFor null.
        val onClick = remember(shownCats) {

            {
                // Multi mode is set before the target, the reverse order of the single-category
                // pick.
                catMenuMulti.value = true
                catMenuFor.value = shownCats.firstOrNull()
            }
        }
        Text(
            label, color = accent, fontSize = 12.sp,
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 10.dp),
        )
    }
}
