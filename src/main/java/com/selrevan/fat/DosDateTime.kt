package com.selrevan.fat

import java.util.Calendar
import java.util.GregorianCalendar

// FAT date and time fields, in local time.
// Date: bits 15..9 year since 1980, 8..5 month, 4..0 day. Time: bits 15..11 hour, 10..5 minute,
// 4..0 seconds / 2.
object DosDateTime {
  fun fromDos(date: Int, time: Int): Long {
    val cal = GregorianCalendar()
    cal.set(Calendar.MILLISECOND, 0)
    cal.set(
        1980 + ((date shr 9) and 0x7F),
        ((date shr 5) and 0x0F) - 1,
        date and 0x1F,
        (time shr 11) and 0x1F,
        (time shr 5) and 0x3F,
        (time and 0x1F) shl 1)
    return cal.timeInMillis
  }

  fun toDosDate(millis: Long): Int {
    val cal = GregorianCalendar()
    cal.timeInMillis = millis
    // Dates before 1980 can't be stored: 1980-01-01 is used.
    if (cal.get(Calendar.YEAR) < 1980) return 0x21
    return ((cal.get(Calendar.YEAR) - 1980) shl 9) or
        ((cal.get(Calendar.MONTH) + 1) shl 5) or
        cal.get(Calendar.DAY_OF_MONTH)
  }

  fun toDosTime(millis: Long): Int {
    val cal = GregorianCalendar()
    cal.timeInMillis = millis
    if (cal.get(Calendar.YEAR) < 1980) return 0
    return (cal.get(Calendar.HOUR_OF_DAY) shl 11) or
        (cal.get(Calendar.MINUTE) shl 5) or
        (cal.get(Calendar.SECOND) shr 1)
  }
}
