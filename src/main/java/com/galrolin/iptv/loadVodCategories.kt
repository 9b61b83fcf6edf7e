/*
 * Suspends while fetching VOD categories with the given user and password.
 */
package com.galrolin.iptv

suspend fun loadVodCategories(api: XtreamApi, c: CredStore.Creds): List<Category> =
    api.getVodCategories(c.user, c.pass)
