/*
 * Creates the preview step with both the action and the next flags set to true in its arguments
 * bundle, which Android keeps when it re-creates the fragment.
 */
package com.zenrivel.mobile.ui.saboteur

import android.os.Bundle

object SaboteursPreviewFragmentFactory {

    fun newInstance(): SaboteursPreviewFragment {
        val fragment = SaboteursPreviewFragment()
        val arguments = Bundle()
        arguments.putBoolean("extra_has_action", true)
        arguments.putBoolean("extra_has_next", true)
        fragment.arguments = arguments
        return fragment
    }

}
