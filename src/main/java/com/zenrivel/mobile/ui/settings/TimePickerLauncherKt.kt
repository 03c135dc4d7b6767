package com.zenrivel.mobile.ui.settings

import android.os.Bundle
import androidx.fragment.app.FragmentManager

/**
 * @param fragmentManager should be obtained using [Fragment.getChildFragmentManager] to
 * deliver the callback to that fragment.
 */
fun showTimePicker(
    fragmentManager: FragmentManager,
    tag: String,
    requestCode: Int,
    hourOfDay: Int,
    minute: Int
) {
    // Skips if a fragment with this tag already exists, so repeated taps show only one dialog.
    if (fragmentManager.findFragmentByTag(tag) == null) {
        val dialog = TimePickerFragment()
        dialog.arguments = Bundle().apply {
            // These keys must match the private constants that TimePickerFragment reads.
            putInt("request_code_extra", requestCode)
            putInt("hour_of_day_extra", hourOfDay)
            putInt("minute_extra", minute)
        }
        dialog.show(fragmentManager, tag)
    }
}
