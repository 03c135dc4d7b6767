/*
 * Creates an AudioReflectionFragment whose arguments bundle is filled by applyArguments, so the
 * step reads its position and flags from it.
 */
package com.zenrivel.mobile.ui.reflection

import android.os.Bundle

object AudioReflectionFactory {
fun newInstance(position: Int, last: Boolean, previous: Boolean, isSurvey: Boolean): AudioReflectionFragment {
    val fragment = AudioReflectionFragment()
    val args = Bundle()
    args.applyArguments(position, last, previous, isSurvey)
    fragment.arguments = args
    return fragment
}
}
