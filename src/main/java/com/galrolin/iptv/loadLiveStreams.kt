/*
 * Suspends while fetching all live streams with the given user and password.
 */
package com.galrolin.iptv

suspend fun loadLiveStreams(api: XtreamApi, c: CredStore.Creds): List<LiveStream> =
    api.getLiveStreams(c.user, c.pass)
