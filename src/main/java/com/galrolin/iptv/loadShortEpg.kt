package com.galrolin.iptv

// ── Data loading ──

/** Short EPG for a channel; null when no API is set. */
suspend fun DesktopViewModel.loadShortEpg(c: CredStore.Creds, id: String): ShortEpg? =
    api?.getShortEpg(c.user, c.pass, streamId = id)
