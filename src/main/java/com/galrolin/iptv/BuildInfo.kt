/*
 * Holds the app version string as a compile-time constant.
 */
package com.galrolin.iptv

object BuildInfo {
    const val VERSION = "2.2.9"
}
