/*
 * Converts between epoch milliseconds, Calendar and text using shared SimpleDateFormat instances.
 * SimpleDateFormat keeps mutable state, so most functions lock a formatter while they use it, and
 * the day-based helpers lock DAY_FORMATTER even when they also use another formatter inside that
 * lock. Day strings use the device's default time zone. The two time-of-day formatters use GMT, so
 * they treat a millisecond value as an offset within a day.
 */
package com.zenrivel.mobile.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

private val DAY_FORMATTER = SimpleDateFormat("yyyy-MM-dd", Locale.US)
private val MONTH_FORMATTER_YEAR = SimpleDateFormat("yyyy-MM", Locale.US)
private val monthDayFormat = SimpleDateFormat("MMM d", Locale.US)

/**
 * GMT keeps formatTime and parseTime symmetric with no zone shift: 5400000 formats as 01:30, and
 * 01:30 parses back to 5400000.
 */
private val TIME_FORMATTER = SimpleDateFormat("HH:mm", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("GMT")
}

private val TIME_FORMATTER_AM = SimpleDateFormat("hh:mm a", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("GMT")
}

private val WEEK_OF_DAY_FORMATTER = SimpleDateFormat("EEEE", Locale.US)
private val weekdayShortFormat = SimpleDateFormat("EEE, MMM d", Locale.US)
private val shortDateFormat = SimpleDateFormat("MMM d", Locale.US)
private val yearFormat = SimpleDateFormat("yyyy", Locale.US)

/**
 * The return inside let leaves the function directly. Text that does not match yyyy-MM-dd makes
 * parse throw ParseException rather than give null.
 */
fun parseCalendar(day: String): Calendar? {
    return synchronized(DAY_FORMATTER) {
        DAY_FORMATTER.parse(day)?.let {
            return Calendar.getInstance().apply { time = it }
        }
        return null
    }
}

/**
 * Synchronize access to the [SimpleDateFormat] object when using this instance.
 */
val dayFormat: SimpleDateFormat
    get() = DAY_FORMATTER

/**
 * Teens are checked first, so 11, 12 and 13 get th. Otherwise the last digit decides, so 21 gives
 * st, 22 gives nd and 30 gives th.
 */
private fun ordinalSuffix(day: Int) = when (day) {
    in 11..13 -> "th"
    else -> when (day % 10) {
        1 -> "st"
        2 -> "nd"
        3 -> "rd"
        else -> "th"
    }
}

/**
 * Returns the weekday of this day, given in the format yyyy-MM-dd.
 * @return weekday name (ex. Monday, Tuesday etc.)
 */
fun String.toWeekdayName(): String {
    return synchronized(DAY_FORMATTER) {
        WEEK_OF_DAY_FORMATTER.format(DAY_FORMATTER.parse(this))
    }
}

fun Long.formatDay(): String {
    return synchronized(DAY_FORMATTER) {
        DAY_FORMATTER.format(Date(this))
    }
}

/** The day formatted in yyyy-MM-dd format.  */
fun Calendar.toDayString(): String {
    return synchronized(DAY_FORMATTER) {
        DAY_FORMATTER.format(time)
    }
}

/**
 * Integer division truncates, so a time 119999 ms ago gives 1, and a future time gives a negative
 * count.
 */
fun minutesSince(timeMillis: Long) = (System.currentTimeMillis() - timeMillis) / 60000

/**
 * Appends the ordinal suffix of the day of month to the month-day text, so a yyyy-MM-dd string for
 * the 22nd of March gives Mar 22nd.
 */
fun String.toMonthDay(): String? {
    return synchronized(DAY_FORMATTER) {
        DAY_FORMATTER.parse(this)?.let { date ->
            "${monthDayFormat.format(date)}${ordinalSuffix(date.date)}"
        }
    }
}

fun Calendar.monthString(): String {
    return synchronized(MONTH_FORMATTER_YEAR) {
        MONTH_FORMATTER_YEAR.format(time)
    }
}

fun formatFullDate(millis: Long): String {
    val calendar = Date(millis)
    return "${shortDateFormat.format(calendar)}${ordinalSuffix(calendar.date)} ${yearFormat.format(calendar)}"
}

fun Long.formatTime(): String {
    return synchronized(TIME_FORMATTER) {
        TIME_FORMATTER.format(Date(this))
    }
}

fun Long.formatTimeAm(): String {
    return synchronized(TIME_FORMATTER_AM) {
        TIME_FORMATTER_AM.format(Date(this))
    }
}

fun String.parseTime(): Long {
    return synchronized(TIME_FORMATTER) {
        TIME_FORMATTER.parse(this).time
    }
}

fun Calendar.isSameDay(second: Calendar): Boolean {
    return get(Calendar.YEAR) == second.get(Calendar.YEAR)
            && get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR)
}

/**
 * Compares text, so only an exact yyyy-MM-dd string for today in the default zone matches.
 */
fun String.isToday(): Boolean {
    return synchronized(DAY_FORMATTER) {
        val calendar = Calendar.getInstance()
        this == DAY_FORMATTER.format(calendar.time)
    }
}

val Long?.calendar: Calendar?
    get() = this?.let { Calendar.getInstance().apply { time = Date(it) } }
