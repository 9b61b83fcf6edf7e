/*
 * Draws a small row that reports how many categories are hidden. Tapping it unhides every "live"
 * category through CategoryPrefs.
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

class HiddenCatsItem(
    private val hiddenCats: Int,
    private val catsVersion: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // hiddenCats is a fixed Int given to the constructor, so the number only changes when a
        // new item is built. After unhideAll, catsVersion is incremented so that code reading that
        // state sees a change.
        Text(I18n.sf("⚙ {0} ausgeblendet — alle einblenden", hiddenCats),
            Modifier.fillMaxWidth().clickable { CategoryPrefs.unhideAll("live"); catsVersion.value++ }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            color = textMid, fontSize = 12.sp)
    }
}
