/*
 * Stores a step's position, flags and survey switch under the keys the step fragments read, always
 * with mode 2.
 */
package com.zenrivel.mobile.ui.reflection

import android.os.Bundle

fun Bundle.applyArguments(position: Int, last: Boolean, previous: Boolean, isSurvey: Boolean) {
    putInt("extra_position", position)
    putBoolean("extra_last", last)
    putBoolean("extra_previous", previous)
    putInt("extra_mode", 2)
    putBoolean("extra_survey", isSurvey)
}
