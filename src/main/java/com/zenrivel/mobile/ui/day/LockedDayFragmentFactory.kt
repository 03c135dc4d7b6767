/*
 * Builds a new LockedDayFragment for DayFragment's LOCKED state.
 */
package com.zenrivel.mobile.ui.day

object LockedDayFragmentFactory {
    fun create(): LockedDayFragment = LockedDayFragment()
}
