/*
 * Creates the selection step with the action flag true and the next flag false in its arguments
 * bundle, which Android keeps when it re-creates the fragment.
 */
package com.zenrivel.mobile.ui.saboteur

import android.os.Bundle

object SaboteursSelectionFragmentFactory {

    fun newInstance(): SaboteursSelectionFragment {
        val fragment = SaboteursSelectionFragment()
        val arguments = Bundle()
        arguments.putBoolean("extra_has_action", true)
        arguments.putBoolean("extra_has_next", false)
        fragment.arguments = arguments
        return fragment
    }

}
