/*
 * Renders a row that opens the category menu in multi mode: a tap sets catMenuMulti to true and
 * points catMenuFor at the first category in shownCats.
 */
package com.galrolin.iptv

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.GroupSortItem(
    shownCats: List<Category>,
    catMenuMulti: MutableState<Boolean>,
    catMenuFor: MutableState<Category?>
) {
    Text(I18n.s("⚙ Gruppen sortieren / ausblenden"), Modifier.fillMaxWidth()
            .clickable {
                catMenuMulti.value = true
                // With an empty shownCats this sets catMenuFor to null rather than throwing, so
                // the menu can open with no starting category.
                catMenuFor.value = shownCats.firstOrNull()
            }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        color = accent, fontSize = 12.sp)
}
