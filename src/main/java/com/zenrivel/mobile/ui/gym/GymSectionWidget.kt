/*
 * Section layout with a header and three fixed card slots, which cardAt maps from a zero-based
 * item index.
 */
package com.zenrivel.mobile.ui.gym

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zenrivel.mobile.R

class GymSectionWidget(context: Context?, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {
    val header by lazy { findViewById<TextView?>(R.id.header) }
    val first by lazy { findViewById<GymCardWidget?>(R.id.first) }
    val second by lazy { findViewById<GymCardWidget?>(R.id.second) }
    val third by lazy { findViewById<GymCardWidget?>(R.id.third) }

    fun cardAt(position: Int): GymCardWidget? =
        when (position) {
            0 -> first
            1 -> second
            2 -> third
            else -> null
        }
}
