package com.galrolin.iptv

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure

/** JNA binding of the libmpv calls that MpvPlayer makes. */
interface MpvLib : Library {
    fun mpv_create(): Pointer?
    fun mpv_set_option_string(handle: Pointer, name: String, value: String): Int
    fun mpv_initialize(handle: Pointer): Int
    fun mpv_observe_property(handle: Pointer, replyUserdata: Long, name: String, format: Int): Int
    fun mpv_wait_event(handle: Pointer, timeout: Double): Pointer?
    fun mpv_set_property_string(handle: Pointer, name: String, value: String): Int
    /** JNA passes the array as a NULL-terminated char**, as mpv expects. */
    fun mpv_command(handle: Pointer, args: Array<String>): Int
    fun mpv_get_property(handle: Pointer, name: String, format: Int, data: Pointer): Int
    fun mpv_terminate_destroy(handle: Pointer)

    companion object {
        val INSTANCE: MpvLib by lazy { Native.load("mpv", MpvLib::class.java) }
    }
}

/** mpv_event as mpv_wait_event returns it. */
@Structure.FieldOrder("event_id", "error", "reply_userdata", "data")
class MpvEvent(p: Pointer) : Structure(p) {
    @JvmField var event_id: Int = 0
    @JvmField var error: Int = 0
    @JvmField var reply_userdata: Long = 0
    @JvmField var data: Pointer? = null
}
