/*
 * Draws the row that starts marking several category groups at once. Tapping it switches the
 * category menu into multi-select mode and opens it on the first shown category.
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

class MarkGroupsItem(
    private val shownCats: List<Category>,
    private val catMenuMulti: MutableState<Boolean>,
    private val catMenuFor: MutableState<Category?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // If shownCats is empty, firstOrNull leaves catMenuFor null, yet catMenuMulti is still set
        // to true.
        Text(I18n.s("🎯 Gruppen markieren"),
            Modifier.fillMaxWidth().clickable { catMenuMulti.value = true; catMenuFor.value = shownCats.firstOrNull() }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            color = accent, fontSize = 12.sp)
    }
}
