/*
 * Creates a SageFragment whose arguments carry the sage key and an optional caught-up day.
 */
package com.zenrivel.mobile.ui.sage

import android.os.Bundle

fun newInstance(sageKey: String, caughtUpDay: String?): SageFragment {
    return SageFragment().apply {
        arguments = Bundle().apply {
            putString("extra_sage_key", sageKey)
            putString("extra_caught_up_day", caughtUpDay)
        }
    }
}
