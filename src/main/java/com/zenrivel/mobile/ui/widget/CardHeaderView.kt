/*
 * A card header with a title and a status line. The show methods and setRemaining each overwrite
 * the status line's text, color and leading icon, so the last call decides what is shown.
 * setRemaining formats its argument with one shared UTC time format and treats it as milliseconds.
 */
package com.zenrivel.mobile.ui.widget

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.zenrivel.mobile.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class CardHeaderView(context: Context?, attributeSet: AttributeSet?) :
    ConstraintLayout(context, attributeSet) {

    init {
        // Runs before the property initializers below, so findViewById finds the inflated
        // children.
        View.inflate(context, R.layout.widget_card_header, this)
    }

    private val headerView = findViewById<TextView?>(R.id.card_header)

    private val statusView = findViewById<TextView>(R.id.card_status)

    companion object {

        // Formatting in UTC shows a millisecond count as a clock duration, unaffected by the
        // device's time zone.
        private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.US)
            .apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }

        fun getTimeFormat() = timeFormat
    }

    fun showCompleted() {
        statusView?.apply {
            text = context.getString(R.string.status_completed)
            setTextColor(ContextCompat.getColor(context, R.color.color_completed))
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_completed, 0, 0, 0)
        }
    }

    fun showExpired() {
        statusView?.apply {
            text = context.getString(R.string.status_expired)
            setTextColor(ContextCompat.getColor(context, R.color.color_expired))
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expired, 0, 0, 0)
        }
    }

    fun setRemaining(timestamp: Long) {
        statusView?.apply {
            // For example, 3,723,000 ms gives 01:02:03; values of a day or more wrap, so 25 hours
            // shows 01:00:00.
            val timeString = timeFormat.format(Date().apply { time = timestamp })
            val text =
                SpannableString(context.getString(R.string.status_remaining_format, timeString))
            // Colors the first timeString.length characters of the formatted string with the timer
            // color, while the rest takes the pending color set below.
            text.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        context,
                        R.color.color_status_timer
                    )
                ), 0, timeString.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )

            this.text = text
            setTextColor(ContextCompat.getColor(context, R.color.color_pending))
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_clock, 0, 0, 0)
        }
    }

    fun showLocked() {
        statusView?.apply {
            text = context.getString(R.string.status_locked)
            setTextColor(ContextCompat.getColor(context, R.color.color_pending))
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock, 0, 0, 0)
        }
    }

    /**
     * The color is a resolved color int, not a resource id.
     */
    fun setHeaderText(text: String, color: Int) {
        headerView?.let {
            it.text = text
            it.setTextColor(color)
        }
    }
}
