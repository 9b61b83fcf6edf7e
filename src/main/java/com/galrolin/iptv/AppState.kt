/*
 * Closed set of app states; Ready carries the loaded categories and channels, and Error carries a
 * message.
 */
package com.galrolin.iptv

sealed class AppState {
    object Loading : AppState()
    object Pairing : AppState()
    data class NeedsUnlock(val name: String) : AppState()
    data class Ready(val categories: List<Category>, val channels: List<LiveStream>) : AppState()
    data class Error(val message: String) : AppState()
}
