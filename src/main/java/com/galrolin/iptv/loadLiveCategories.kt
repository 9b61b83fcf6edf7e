package com.galrolin.iptv

// ── Data loading ──

suspend fun loadLiveCategories(api: XtreamApi, c: CredStore.Creds): List<Category> =
    api.getLiveCategories(c.user, c.pass)
