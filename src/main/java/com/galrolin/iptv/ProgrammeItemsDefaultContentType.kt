package com.galrolin.iptv

/** Default content type for the programme list items. */
private val ProgrammeItemsDefaultContentType: (Any?) -> Nothing? = { null }
