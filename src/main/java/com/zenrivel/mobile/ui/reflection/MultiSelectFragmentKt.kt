/*
 * Builds a multi-select reflection fragment whose arguments bundle applyArguments fills with the
 * mode and the previous, last and survey flags.
 */
package com.zenrivel.mobile.ui.reflection

import android.os.Bundle

object MultiSelectReflectionFactory {
internal fun newInstance(
    mode: Int, isPrevious: Boolean, isLast: Boolean, isSurvey: Boolean
): MultiSelectReflectionFragment {
    return MultiSelectReflectionFragment().apply {
        val args = Bundle()
        args.applyArguments(mode, isPrevious, isLast, isSurvey)
        arguments = args
    }
}
}
