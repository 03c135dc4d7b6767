/*
 * Holds one shared 12-hour clock formatter with an AM/PM marker, fixed to the US locale.
 */
package com.zenrivel.mobile.ui.community.chat

import java.text.SimpleDateFormat
import java.util.Locale

object ChatTimeFormats {
    val timeFormat = SimpleDateFormat("hh:mm a", Locale.US)
}
