package com.galrolin.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws a vertical value strip with increment and decrement arrows
// that appear while the strip is hovered.
@Composable
private fun EdgeStrip(
    valueLabel: String,
    fraction: Float,
    onIncrement: () -> Unit,
    onDecrement: () -> Unit,
    modifier: Modifier
) {
    // remember keeps one interaction source across recompositions. A fresh source each time would
    // drop the hover state and hide the arrows again.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    Box(
        modifier = modifier.hoverable(interaction),
        contentAlignment = Alignment.TopStart
    ) {
        // With nothing hovered the Box has no children, so its hoverable area comes only from the
        // size the caller's modifier sets.
        if (hovered) {
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(44.dp)
                    .background(Color(0x660B0E14)),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // clickable comes before padding, so the 10dp padding is part of the tap target.
                Text(
                    I18n.s("▲"),
                    color = Accent,
                    fontSize = 20.sp,
                    modifier = Modifier
                        .clickable(onClick = onIncrement)
                        .padding(vertical = 10.dp)
                )
                // The track is 120dp tall and the fill is clamped to 0..1, so fraction 0.25 fills
                // 30dp, and values outside the range draw empty or full.
                Box(
                    modifier = Modifier
                        .width(10.dp)
                        .height(120.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .background(Color(0x66FFFFFF))
                ) {
                    // Filled from the bottom up — its height *is* the value.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .fillMaxHeight(fraction.coerceIn(0f, 1f))
                            .background(Accent)
                    )
                }
                // The label is shown as given, not derived from fraction.
                Text(valueLabel, color = TextHi, fontSize = 12.sp)
                Text(
                    I18n.s("▼"),
                    color = Accent,
                    fontSize = 20.sp,
                    modifier = Modifier
                        .clickable(onClick = onDecrement)
                        .padding(vertical = 10.dp)
                )
            }
        }
    }
}
