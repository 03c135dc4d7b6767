/*
 * Builds and shows a DeleteItemDialogFragment, storing the item id, the title and description
 * resource ids and the tag under the keys the fragment reads back.
 */
package com.zenrivel.mobile.ui.social_network.post

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import com.zenrivel.mobile.ui.binding.showDialog

fun FragmentManager.showDeleteItemDialog(
        itemId: String,
        title: Int,
        description: Int,
        fragmentTag: String
) {
    // Nothing is shown when a fragment is found for fragmentTag, so repeat calls don't stack
    // dialogs.
    val dialog = findFragmentByTag(fragmentTag)
    if (dialog == null) {
        val dialogFragment = DeleteItemDialogFragment()
        val arguments = Bundle()
        arguments.putString("extra_item_id", itemId)
        arguments.putInt("extra_title", title)
        arguments.putInt("extra_description", description)
        // The tag is stored too, so onDeleteItem receives the same tag the dialog was shown under
        // and one listener can serve several dialogs.
        arguments.putString("extra_tag", fragmentTag)
        dialogFragment.arguments = arguments
        showDialog(dialogFragment, fragmentTag)
    }
}
