/*
 * Card view that inflates the gym card layout into itself when constructed, then exposes its icon,
 * title, lock and new indicators, each looked up lazily once the children exist.
 */
package com.zenrivel.mobile.ui.gym

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.zenrivel.mobile.R

class GymCardWidget(context: Context, attrs: AttributeSet?) : CardView(context, attrs) {
    init {
        View.inflate(getContext(), R.layout.list_item_gym_card, this)
    }

    val icon by lazy { findViewById<ImageView?>(R.id.icon) }
    val title by lazy { findViewById<TextView?>(R.id.title) }
    val lockIndicator by lazy { findViewById<View?>(R.id.lock_indicator) }
    val newIndicator by lazy { findViewById<View?>(R.id.new_indicator) }
}
