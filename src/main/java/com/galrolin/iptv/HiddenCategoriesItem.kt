/*
 * Offers two forms of the row that shows how many categories are hidden and, on a tap, unhides all
 * of them through CategoryPrefs and bumps catsVersion so code reading that counter can recompute.
 * The extension function acts on the "movies" group, while the class acts on "series" and keeps
 * its click handler across recompositions with remember.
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

@Composable
internal fun LazyItemScope.HiddenCategoriesItem(hiddenCats: Int, catsVersion: MutableState<Int>) {
    Text(I18n.sf("⚙ {0} ausgeblendet — alle einblenden", hiddenCats), Modifier.fillMaxWidth()
            .clickable {
                CategoryPrefs.unhideAll("movies")
                // Incrementing rather than assigning a fixed value makes every tap produce a new
                // state value.
                catsVersion.value = catsVersion.value + 1
            }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        color = textMid, fontSize = 12.sp)
}

internal class HiddenCategoriesItem(
    private val hiddenCats: Int,
    private val catsVersion: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val label = I18n.sf("\u2699 {0} ausgeblendet \u2014 alle einblenden", hiddenCats)
        val onClick = remember {

            {
                CategoryPrefs.unhideAll("series")
                catsVersion.value = catsVersion.value + 1
            }
        }
        Text(
            label, color = textMid, fontSize = 12.sp,
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 10.dp),
        )
    }
}
