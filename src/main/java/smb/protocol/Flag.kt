package smb.protocol

/** A bit of a flags field; [value] is its mask. */
interface Flag {
    val value: Long

    fun isSet(flags: Long): Boolean

    companion object {
        fun isSet(flag: Flag, flags: Long): Boolean = (flags and flag.value) != 0L
    }
}
