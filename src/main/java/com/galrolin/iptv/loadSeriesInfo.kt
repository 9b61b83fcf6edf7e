/*
 * Suspends while fetching details for one series, passing its id by name.
 */
package com.galrolin.iptv

suspend fun loadSeriesInfo(api: XtreamApi, c: CredStore.Creds, seriesId: String): SeriesInfo =
    api.getSeriesInfo(c.user, c.pass, seriesId = seriesId)
