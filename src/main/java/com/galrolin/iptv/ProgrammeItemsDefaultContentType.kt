package com.galrolin.iptv

/** Default content type for the programme list items. */
internal val ProgrammeItemsDefaultContentType: (Any?) -> Nothing? = { null }
