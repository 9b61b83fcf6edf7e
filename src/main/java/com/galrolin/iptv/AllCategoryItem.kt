/*
 * Renders the list row that clears the category filter: a tap sets selectedCat to null, and the
 * row is drawn in accent while no category is selected, otherwise in textMid.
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

@Composable
internal fun LazyItemScope.AllCategoryItem(selectedCat: MutableState<String?>) {
    // Padding comes after clickable, so the whole padded row is the touch target.
    Text(I18n.s("Alle Filme"), Modifier.fillMaxWidth()
            .clickable { selectedCat.value = null }.padding(16.dp),
        color = if (selectedCat.value == null) accent else textMid,
        fontSize = 15.sp, fontWeight = FontWeight.Bold)
}
