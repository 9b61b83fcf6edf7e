/*
 * Holds a profile's id, display name and color value.
 */
package com.galrolin.iptv

data class Profile(val id: String, val name: String, val color: Long)
