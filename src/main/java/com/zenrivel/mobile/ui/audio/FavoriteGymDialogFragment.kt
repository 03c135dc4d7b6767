/*
 * A dialog that lets the user choose which of three existing favourites to replace with a new
 * item. The arguments from newInstance are parsed lazily into newItem and items. onCreateDialog
 * fills one row per item with a rounded-minutes title and gives each row a click listener that
 * arms the submit button. On submit, both item ids are looked up; when both exist, the
 * activity-scoped FavoriteViewModel is asked to replace the chosen favourite, and the dialog is
 * then dismissed.
 */
package com.zenrivel.mobile.ui.audio

import com.zenrivel.mobile.repository.getDescription
import com.zenrivel.mobile.repository.toSeconds
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.lifecycle.ViewModelProviders
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.viewmodel.FavoriteViewModel
import com.zenrivel.mobile.ui.widget.FavoriteGymListItem

class FavoriteGymDialogFragment: AppCompatDialogFragment() {

    /**
     * Parsed on first access; a missing argument or a null parse result throws, so the fragment
     * must be created through newInstance.
     */
    private val newItem: JsonObject by lazy {
        val json = arguments?.getString("new_item")
        if (json != null) {
            val item = PostUtils.gson.fromJson(json, JsonObject::class.java)
            if (item != null) {
                return@lazy item
            }
        }
        throw RuntimeException()
    }

    private val items: ArrayList<JsonObject> by lazy {
        val json = arguments?.getString("items")
        if (json != null) {
            val mediaList = PostUtils.gson.fromJson(json, JsonArray::class.java)
            if (mediaList != null) {
                val result = ArrayList<JsonObject>()
                for (item in mediaList) {
                    // Each array element must be a JSON object, since asJsonObject throws
                    // otherwise.
                    result.add(item.asJsonObject)
                }
                return@lazy result
            }
        }
        throw RuntimeException()
    }

    private fun formatDuration(item: JsonObject): String {
        // A null duration counts as 0; for example, 150 seconds gives 2.5, which rounds to "3m"
        // followed by the description.
        val duration = PostUtils.getDurationText(item).toSeconds() ?: 0
        val description = item.getDescription()
        return "${Math.round(duration.toFloat()/60f)}m $description"
    }

    private fun getFavoriteViewModel(): FavoriteViewModel? {
        val activity = activity
        // Scoped to the host activity so the replacement reaches the activity's FavoriteViewModel;
        // returns null while the fragment is detached.
        return if (activity != null) ViewModelProviders.of(activity).get(FavoriteViewModel::class.java) else null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = context ?: throw RuntimeException("Null context")
        val alertDialog = AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(context)
        val rootView = inflater.inflate(R.layout.dialog_favorite_gym_items, null, false)
        rootView.findViewById<View>(R.id.close)?.setOnClickListener {
            dismiss()
        }
        val submitButton = rootView.findViewById<View>(R.id.submit)
        // Submit stays disabled until a row is clicked, because only the row listener enables it
        // and installs its handler.
        submitButton?.isEnabled = false
        val newItemView = rootView.findViewById<FavoriteGymListItem>(R.id.new_item)
        newItemView?.setItemTitle(formatDuration(newItem))
        newItemView?.setItemSelected(true)
        // There are exactly three rows, so items must hold at least three entries or items[index]
        // throws.
        val ids = listOf(R.id.first_item, R.id.second_item, R.id.third_item)
        val views = ids.map { rootView.findViewById<FavoriteGymListItem>(it) }
        views.forEachIndexed { index, view ->
            view.setItemTitle(formatDuration(items[index]))
            view.setItemSelected(true)
            // Each listener keeps its own index and the full row list so it can reset the other
            // rows.
            view.setOnClickListener(FavoriteGymItemClickListener(view, index, views, submitButton, this))
        }
        val dialog = alertDialog.setView(rootView).create()
        return dialog
    }

    class FavoriteGymItemClickListener(val item: FavoriteGymListItem, val index: Int, val list: List<FavoriteGymListItem>, val submit: View?, val fragment: FavoriteGymDialogFragment): View.OnClickListener {

        /**
         * Every row is set to true, then only the clicked one is set to false; each click replaces
         * the submit handler, so the last clicked index is the one replaced.
         */
        override fun onClick(v: View?) {
            list.forEach {
                it.setItemSelected(true)
            }
            item.setItemSelected(false)
            submit?.isEnabled = true
            submit?.setOnClickListener {
                val newItemId = PostUtils.getItemId(fragment.newItem)
                val favoriteItemId = PostUtils.getItemId(fragment.items[index])
                // If either item has no id, nothing is replaced, but the dialog still closes.
                if (newItemId != null && favoriteItemId != null) {
                    val viewModel = fragment.getFavoriteViewModel()
                    viewModel?.replaceFavorite(favoriteItemId, newItemId)
                }
                fragment.dismiss()
            }
        }

    }

}
