package com.galrolin.iptv

/** Default content type for the channel list items. */
private val ListItemsDefaultContentType: (Any?) -> Nothing? = { null }
