/*
 * Builds a TimePickerDialog from the request code, hour and minute in its arguments. When the user
 * confirms a time, it forwards the picked time and the request code to the parent fragment if that
 * fragment implements TimePickerDialogListener, and otherwise to the activity.
 */
package com.zenrivel.mobile.ui.settings

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import androidx.appcompat.app.AppCompatDialogFragment
import com.zenrivel.mobile.R

/**
 * Time picker dialog that reports the chosen time to the parent fragment or, failing that,
 * to the activity. Use [showTimePicker] to show it.
 */
class TimePickerFragment : AppCompatDialogFragment() {

    companion object {
        private const val REQUEST_CODE_EXTRA = "request_code_extra"
        private const val HOUR_OF_DAY_EXTRA = "hour_of_day_extra"
        private const val MINUTE_EXTRA = "minute_extra"
    }

    private val requestCode: Int
        get() = arguments?.getInt(REQUEST_CODE_EXTRA) ?: 0
    /**
     * Missing arguments start the picker at 12:00; the final false argument selects a 12-hour
     * clock.
     */
    private val hourOfDay: Int
        get() = arguments?.getInt(HOUR_OF_DAY_EXTRA, 12) ?: 12
    private val minute: Int
        get() = arguments?.getInt(MINUTE_EXTRA) ?: 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return TimePickerDialog(
            context,
            R.style.TimePickerDialog,
            TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                val listener: TimePickerDialogListener = ((parentFragment as? TimePickerDialogListener)
                    ?: (activity as? TimePickerDialogListener)) as TimePickerDialogListener
                // Qualified with this@ because the lambda's parameters shadow the hourOfDay and
                // minute properties; requestCode comes from the arguments.
                listener.onTimeSet(this@TimePickerFragment.requestCode, hourOfDay, minute)
            },
            hourOfDay,
            minute,
            false
        )
    }
}
