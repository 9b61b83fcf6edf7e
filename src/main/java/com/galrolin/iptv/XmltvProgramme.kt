package com.galrolin.iptv

/** One XMLTV programme; start and stop in epoch ms, stop 0 when the feed gives none. */
data class XmltvProgramme(val start: Long, val stop: Long, val title: String, val desc: String?)
