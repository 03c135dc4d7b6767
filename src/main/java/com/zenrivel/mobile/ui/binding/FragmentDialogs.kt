/*
 * Shows the dialog only when no fragment with that tag is found.
 */
package com.zenrivel.mobile.ui.binding

import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager

fun FragmentManager.showDialog(fragment: AppCompatDialogFragment, tag: String) {
    if(findFragmentByTag(tag)==null)
        fragment.show(this, tag)
}
