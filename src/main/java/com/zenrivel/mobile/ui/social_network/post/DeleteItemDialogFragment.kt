/*
 * Shows a yes/no confirmation built from the arguments that showDeleteItemDialog puts in. On yes
 * it passes the stored tag and item id to a DeleteItemListener, looked up first on the parent
 * fragment and then on the activity.
 */
package com.zenrivel.mobile.ui.social_network.post

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AppCompatDialogFragment
import com.zenrivel.mobile.R

class DeleteItemDialogFragment : AppCompatDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The default strings apply only when there are no arguments.
        val dialog = AlertDialog.Builder(requireActivity(), R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(arguments?.getInt("extra_title") ?: R.string.delete_confirmation_title)
                .setMessage(arguments?.getInt("extra_description") ?: R.string.delete_confirmation_description)
                .setPositiveButton(R.string.yes) { _, _ ->
                    arguments?.getString("extra_item_id")?.let { id ->
                        arguments?.getString("extra_tag")?.let { tag ->
                            (parentFragment as? DeleteItemListener ?: activity as? DeleteItemListener)?.let {
                                // The listener is called only when the item id and the tag are
                                // both present and a listener is found; otherwise yes just closes
                                // the dialog.
                                it.onDeleteItem(tag, id)
                            }
                        }
                    }
                    dismiss()
                }
                .setNegativeButton(R.string.no) { _, _ -> dismiss() }
                .create()
        return dialog
    }
}
