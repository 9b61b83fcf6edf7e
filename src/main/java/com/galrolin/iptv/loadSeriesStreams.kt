/*
 * Suspends while fetching the series list with the given user and password.
 */
package com.galrolin.iptv

suspend fun loadSeriesStreams(api: XtreamApi, c: CredStore.Creds): List<SeriesStream> =
    api.getSeries(c.user, c.pass)
