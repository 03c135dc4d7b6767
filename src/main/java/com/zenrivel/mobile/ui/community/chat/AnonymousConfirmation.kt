/*
 * Opens AnonymousConfirmDialog with the current posting mode under the tag, unless that tag is
 * already present, so repeated calls show one dialog.
 */
package com.zenrivel.mobile.ui.community.chat

import android.os.Bundle
import androidx.fragment.app.FragmentManager

fun FragmentManager.showAnonymousConfirmation(
    anonymous: Boolean, tag: String
) {
    if (findFragmentByTag(tag) == null) {
        AnonymousConfirmDialog().apply {
            arguments = Bundle().apply {
                putBoolean("anonymous_extra", anonymous)
            }
        }.show(this, tag)
    }
}
