package com.zenrivel.mobile.util

/** Whole hours in this duration of milliseconds. */
fun Long.toHours() = (this / 3600000L).toInt()

/** Minutes left over after the whole hours of this duration of milliseconds. */
fun Long.toMinutesPart() = (this % 3600000L / 60000L).toInt()
