/*
 * A suggestion row that inflates item_favorite_gym and fills its title and duration text.
 */
package com.zenrivel.mobile.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zenrivel.mobile.R

class FavoriteGymItemView(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs) {

    private val titleView: TextView by lazy { findViewById(R.id.favorite_gym_suggestion_item_title) }
    private val durationView: TextView by lazy { findViewById(R.id.favorite_gym_suggestion_item_duration) }

    init {
        View.inflate(getContext(), R.layout.item_favorite_gym, this)
    }

    fun setDuration(duration: String?) {
        durationView.text = duration
    }

    fun setTitle(title: String?) {
        // Replaces " and " with "/" in any letter case, so "Push AND Pull" becomes "Push/Pull",
        // with the spaces removed too.
        titleView.text = title?.replace(" and ", "/", true)
    }
}
