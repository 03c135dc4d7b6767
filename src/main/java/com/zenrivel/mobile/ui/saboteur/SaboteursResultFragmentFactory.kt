/*
 * Creates the saboteurs assessment details step with caller-chosen next and action flags in its
 * arguments; the parameters come as next, then action, under the same keys the other factories
 * use.
 */
package com.zenrivel.mobile.ui.saboteur

import android.os.Bundle

object SaboteursResultFragmentFactory {

    fun newInstance(hasNext: Boolean, hasAction: Boolean): SaboteursAssessmentDetailsFragment {
        val fragment = SaboteursAssessmentDetailsFragment()
        val arguments = Bundle()
        arguments.putBoolean("extra_has_action", hasAction)
        arguments.putBoolean("extra_has_next", hasNext)
        fragment.arguments = arguments
        return fragment
    }

}
