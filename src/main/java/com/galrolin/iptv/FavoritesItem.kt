/*
 * Draws the favorites row of a lazy list, showing how many favorites the view model holds. Tapping
 * it turns on the shared favMode and clears selectedCat, which is the reverse of the all-channels
 * row.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class FavoritesItem(
    private val vm: DesktopViewModel,
    private val favMode: MutableState<Boolean>,
    private val selectedCat: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The count fills the {0} placeholder, so three favorites show as 3 in the label.
        val favoritesCount = vm.favorites.size
        val favM = favMode.value
        Text(
            I18n.sf("Favoriten ({0})", favoritesCount),
            Modifier.fillMaxWidth().clickable { favMode.value = true; selectedCat.value = null }
                .padding(horizontal = 16.dp, vertical = 8.dp),
            color = if (favM) accent else textMid, fontSize = 14.sp,
            fontWeight = if (favM) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
