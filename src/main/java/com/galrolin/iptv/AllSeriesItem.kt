/*
 * Renders the list row that clears the category filter. It shows a bold, localized label in accent
 * while no category is selected (selectedCat is null) and in textMid otherwise, and a tap sets
 * selectedCat back to null.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class AllSeriesItem(private val selectedCat: MutableState<String?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val label = I18n.s("Alle Serien")
        val color = if (selectedCat.value == null) accent else textMid
        // Remembered without keys, so the lambda keeps writing to the MutableState captured on
        // first composition.
        val onClick = remember {
            { selectedCat.value = null }
        }
        Text(
            label, color = color, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp),
        )
    }
}
