/*
 * Orders two Calendar values by year, then by month, ignoring day and time, and returns -1, 0 or
 * 1.
 */
package com.zenrivel.mobile.repository

import java.util.Calendar

internal object CalendarMonthComparator: (Calendar, Calendar) -> Int {
	override operator fun invoke(first: Calendar, second: Calendar): Int = compareMonths(first, second)

	fun compareMonths(first: Calendar, second: Calendar) = when {
		first.get(Calendar.YEAR) < second.get(Calendar.YEAR) -> -1
		first.get(Calendar.YEAR) > second.get(Calendar.YEAR) -> 1
		// Reached only when both years are equal, so the months decide.
		first.get(Calendar.MONTH) < second.get(Calendar.MONTH) -> -1
		first.get(Calendar.MONTH) > second.get(Calendar.MONTH) -> 1
		else -> 0
	}
}
