/*
 * Suspends while fetching series categories with the given user and password.
 */
package com.galrolin.iptv

suspend fun loadSeriesCategories(api: XtreamApi, c: CredStore.Creds): List<Category> =
    api.getSeriesCategories(c.user, c.pass)
