/*
 * Draws one programme row of a lazy list. invoke looks up the programme at the given index in
 * items and shows its start–stop times and title in a rounded, tinted card. Tapping the card
 * writes that programme into the shared pendingProgramme state.
 */
package com.galrolin.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ProgrammeItemContent(
    private val items: List<XmltvProgramme>,
    private val pendingProgramme: MutableState<XmltvProgramme?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be below items.size, or this lookup throws.
        val p = items[index]
        // Clip comes before background and clickable, so the tint and the touch area follow the
        // rounded corners. Padding comes last, so the padded space stays tappable.
        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(6.dp))
                .background(Color(0x22FFC94D))
                .clickable { pendingProgramme.value = p }
                .padding(10.dp)
        ) {
            Text(
                XmltvEpg.hhmm(p.start) + " – " + XmltvEpg.hhmm(p.stop),
                color = accent,
                fontSize = 12.sp
            )
            Text(
                p.title,
                color = textHi,
                fontSize = 14.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The spacer sits outside the Column, so the 6.dp gap between rows is neither tinted nor
        // clickable.
        Spacer(Modifier.height(6.dp))
    }
}
