/*
 * Suspends while fetching all VOD streams with the given user and password.
 */
package com.galrolin.iptv

suspend fun loadVodStreams(api: XtreamApi, c: CredStore.Creds): List<VodStream> =
    api.getVodStreams(c.user, c.pass)
