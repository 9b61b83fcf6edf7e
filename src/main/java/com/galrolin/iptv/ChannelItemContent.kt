/*
 * Builds the item-content lambda that a lazy list calls for each index, drawing one channel row
 * with a check mark or circle and the channel's name. The selection lives in a MutableState list
 * owned by the caller and shared by every row. A tap replaces that list with a new one, so Compose
 * sees the change and recomposes. `checked` is computed once per composition, so a click acts on
 * the selection as it was when the row was last drawn.
 */
package com.galrolin.iptv

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Row for one channel in the multi-view picker list; tapping toggles it,
 * with at most 4 channels selected.
 */
fun channelItemContent(
    items: List<LiveStream>,
    selected: MutableState<List<LiveStream>>
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
                        val ch = items[index]
                        val checked = ch in selected.value
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Membership uses LiveStream equality. A tap on an unchecked
                                    // row while four channels are already held returns the same
                                    // list, so the tap does nothing.
                                    selected.value = when {
                                        checked -> selected.value - ch
                                        selected.value.size >= 4 -> selected.value // cap 4
                                        else -> selected.value + ch
                                    }
                                }
                                .padding(horizontal = 16.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // The mark colour follows the same checked flag: accent when selected,
                            // textMid otherwise.
                            Text(
                                if (checked) "✓" else "○",
                                color = if (checked) accent else textMid,
                                fontSize = 18.sp
                            )
                            Spacer(Modifier.width(12.dp))
                            // Long names are cut to one line with an ellipsis, so each row stays
                            // one line tall.
                            Text(
                                ch.name,
                                color = textHi,
                                fontSize = 14.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
