package com.galrolin.iptv

/** The main window's tabs, in the order the tab bar shows them. */
enum class Tab(private val de: String) {
    LIVE("Live-TV"), MOVIES("Filme"), SERIES("Serien"), WATCHLIST("Merkliste"), SEARCH("Suche"),
    DOWNLOADS("Downloads"), RECORDINGS("Aufnahmen"), SETTINGS("Einstellungen");

    val label: String get() = I18n.s(de)
}
