package com.zenrivel.mobile.ui.social_network.post

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AppCompatDialogFragment
import com.zenrivel.mobile.R

class DeleteItemDialogFragment : AppCompatDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The default strings apply only when p() returns null.
        val dialog = AlertDialog.Builder(s(), R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(p()?.getInt("extra_title") ?: R.string.delete_confirmation_title)
                .setMessage(p()?.getInt("extra_description") ?: R.string.delete_confirmation_description)
                .setPositiveButton(R.string.yes) { _, _ ->
                    p()?.getString("extra_item_id")?.let { id ->
                        p()?.getString("extra_tag")?.let { tag ->
                            if (s() is DeleteItemListener) {
                                (s() as DeleteItemListener).onDeleteItem(tag, id)
                            }
                        }
                    }
                    // Reached whether or not onDeleteItem ran, which needs id, tag and a
                    // DeleteItemListener.
                    G1()
                }
                .setNegativeButton(R.string.no) { _, _ -> G1() }
                .create()
        return dialog
    }
}
