/*
 * Provides a fixed set of built-in live channels together with the single category they all belong
 * to. `build` turns each entry into a `LiveStream` carrying `CATEGORY_ID`, then sets
 * `categoryName` and `directUrl` on it. Callers get a fresh list on every call.
 */
package com.galrolin.iptv

/**
 * Eingebaute Demo-Channels (öffentlich-rechtliche Sender).
 */
object DemoChannels {
    private data class DemoEntry(val name: String, val url: String)

    private val ENTRIES = listOf(
        DemoEntry("Das Erste",    "https://daserste-live.ard-mcdn.de/daserste/live/hls/de/master.m3u8"),
        DemoEntry("ZDF",          "https://zdf-hls-15.akamaized.net/hls/live/2016498/de/med/master.m3u8"),
        DemoEntry("3sat",         "https://zdf-hls-18.akamaized.net/hls/live/2016501/dach/med/master.m3u8"),
        DemoEntry("ARTE",         "https://artesimulcast.akamaized.net/hls/live/2030993/artelive_de/master.m3u8"),
        DemoEntry("phoenix",      "https://zdf-hls-19.akamaized.net/hls/live/2016502/de/med/master.m3u8"),
        DemoEntry("tagesschau24", "https://tagesschau.akamaized.net/hls/live/2020115/tagesschau/tagesschau_1/master.m3u8"),
        DemoEntry("KiKA",         "https://kikageohls.akamaized.net/hls/live/2022693/livetvkika_de/master.m3u8"),
        DemoEntry("one",          "https://mcdn-one.ard.de/ardone/hls/master.m3u8"),
        DemoEntry("ZDFneo",       "https://zdf-hls-16.akamaized.net/hls/live/2016499/de/med/master.m3u8"),
        DemoEntry("ZDFinfo",      "https://zdf-hls-17.akamaized.net/hls/live/2016500/de/med/master.m3u8"),
    )

    const val CATEGORY_ID = "demo"
    const val CATEGORY_NAME = "Demo (öffentlich-rechtlich)"

    fun category(): Category = Category(CATEGORY_ID, CATEGORY_NAME)

    /**
     * The numeric ID is the 1-based position and the key uses the 0-based index. For example, the
     * third entry (index 2) gets ID 3 and key `demo-2`. Both therefore stay stable only while the
     * entry order is unchanged.
     */
    fun build(): List<LiveStream> = ENTRIES.mapIndexed { index, e ->
        LiveStream(index + 1, e.name, null, "demo-$index", null, null, null, CATEGORY_ID).apply {
            // These values are assigned inside `apply` after construction, not passed as
            // constructor arguments.
            categoryName = CATEGORY_NAME
            directUrl = e.url
        }
    }
}
