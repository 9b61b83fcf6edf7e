/*
 * Draws the bold "all channels" row of a lazy list. Tapping it clears the selected category and
 * leaves favorites mode.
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

class AllChannelsItem(
    private val selectedCat: MutableState<String?>,
    private val favMode: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Both shared states are read during composition, so changing either one recomposes this
        // row. The row is accented only while no category is selected and favorites mode is off.
        val catId = selectedCat.value
        val favM = favMode.value
        Text(
            I18n.s("Alle Kanäle"),
            Modifier.fillMaxWidth().clickable { selectedCat.value = null; favMode.value = false }.padding(16.dp),
            color = if (catId == null && !favM) accent else textMid, fontSize = 15.sp, fontWeight = FontWeight.Bold,
        )
    }
}
