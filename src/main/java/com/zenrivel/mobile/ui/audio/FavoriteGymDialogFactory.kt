/*
 * Creates a FavoriteGymDialogFragment with the new item and the current list stored as JSON
 * strings in its arguments, where the fragment's lazy properties parse them back.
 */
package com.zenrivel.mobile.ui.audio

import android.os.Bundle
import com.google.gson.JsonArray
import com.google.gson.JsonObject

fun newInstance(newItem: JsonObject, items: JsonArray): FavoriteGymDialogFragment {
    val fragment = FavoriteGymDialogFragment()

    val args = Bundle()
    args.putString("new_item", newItem.toString())
    args.putString("items", items.toString())
    fragment.arguments = args

    return fragment
}
