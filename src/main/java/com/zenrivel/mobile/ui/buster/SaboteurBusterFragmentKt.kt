/*
 * Creates the fragment with the caught-up day, which may be null, stored in its arguments.
 */
package com.zenrivel.mobile.ui.buster

import android.os.Bundle

fun newInstance(caughtUpDay: String?) = SaboteurBusterFragment().apply {
    arguments = Bundle().apply {
        putString("extra_caught_up_day", caughtUpDay)
    }
}
