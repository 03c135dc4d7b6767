/*
 * Tests the date and time extension functions on Calendar, Long milliseconds and String: where
 * days begin and end, how HH:mm times map to milliseconds since midnight, and how days are named.
 */
package com.zenrivel.mobile.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

class DateUtilsTest {
    /**
     * clear() zeroes every field, milliseconds included, so each instant is exact in the default
     * time zone; months use Calendar's 0-based constants.
     */
    private fun at(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int) =
        Calendar.getInstance().apply { clear(); set(year, month, day, hour, minute, second) }

    @Test
    fun daysChangeAtLocalMidnight() {
        val lastSecond = at(2024, Calendar.DECEMBER, 31, 23, 59, 59)
        val midnight = at(2025, Calendar.JANUARY, 1, 0, 0, 0)
        assertFalse(lastSecond.isSameDay(midnight))
        assertTrue(midnight.isSameDay(at(2025, Calendar.JANUARY, 1, 23, 59, 59)))
        assertEquals("2024-12-31", lastSecond.toDayString())
        assertEquals("2025-01-01", midnight.timeInMillis.formatDay())
        // One millisecond before local midnight must still format as the previous day.
        assertEquals("2024-12-31", (midnight.timeInMillis - 1).formatDay())
        assertTrue(midnight.timeInMillis.calendar!!.isSameDay(midnight))
        // A null Long gives a null Calendar rather than throwing.
        assertNull((null as Long?).calendar)
    }

    @Test
    fun timesOfDayAreMillisecondsSinceMidnight() {
        assertEquals(0L, "00:00".parseTime())
        // 1 h × 3,600,000 ms + 30 min × 60,000 ms = 5,400,000 ms.
        assertEquals(5400000L, "01:30".parseTime())
        assertEquals("23:59", "23:59".parseTime().formatTime())
        // 13:30 is expected in 12-hour form with a leading zero and PM.
        assertEquals("01:30 PM", "13:30".parseTime().formatTimeAm())
        assertEquals(13, "13:45".parseTime().toHours())
        assertEquals(45, "13:45".parseTime().toMinutesPart())
    }

    @Test
    fun todayIsTheLocalDate() {
        // This check reads the real clock, so it compares against the device's current local date.
        assertTrue(System.currentTimeMillis().formatDay().isToday())
        assertFalse("1999-01-01".isToday())
        assertEquals("Wednesday", "2025-01-01".toWeekdayName())
        assertEquals("Jan 1st", "2025-01-01".toMonthDay())
        assertEquals("Jan 11th", "2025-01-11".toMonthDay())
    }
}
