/*
 * Receives the hour and minute a TimePickerFragment picked, with its request code.
 */
package com.zenrivel.mobile.ui.settings

interface TimePickerDialogListener {
    fun onTimeSet(requestCode: Int, hourOfDay: Int, minute: Int)
}
