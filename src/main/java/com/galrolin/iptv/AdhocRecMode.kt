/*
 * Enumerates the two ad hoc recording modes, CURRENT_SHOW and ENDLESS.
 */
package com.galrolin.iptv

enum class AdhocRecMode { CURRENT_SHOW, ENDLESS }
