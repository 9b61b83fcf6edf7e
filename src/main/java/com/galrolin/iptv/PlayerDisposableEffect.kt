/*
 * Keyed on Unit, so it releases the first player passed when the composable leaves composition.
 */
package com.galrolin.iptv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

@Composable
fun PlayerDisposableEffect(player: VodPlayerApi) {
    DisposableEffect(Unit) { onDispose { player.release() } }
}
