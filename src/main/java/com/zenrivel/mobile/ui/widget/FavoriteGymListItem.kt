/*
 * A list row that inflates list_item_favorite_gym, showing a title and an indicator whose selected
 * state marks the chosen gym.
 */
package com.zenrivel.mobile.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zenrivel.mobile.R

class FavoriteGymListItem(context: Context, attrs: AttributeSet) :
    LinearLayout(context, attrs) {

    /**
     * The views are nullable, so a layout without these ids makes the setters do nothing.
     */
    private val indicatorView: View? by lazy { findViewById(R.id.list_item_favorite_gym_indicator) }
    private val titleView: TextView? by lazy { findViewById(R.id.list_item_favorite_gym_title) }

    init {
        View.inflate(getContext(), R.layout.list_item_favorite_gym, this)
    }

    fun setItemSelected(selected: Boolean) {
        // Only the indicator's selected state changes, not the row's own.
        indicatorView?.isSelected = selected
    }

    fun setItemTitle(title: String?) {
        titleView?.text = title
    }
}
