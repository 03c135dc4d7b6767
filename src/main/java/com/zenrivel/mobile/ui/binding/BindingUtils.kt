/*
 * Data binding adapters and helpers that turn raw values into view state. Mood and gym-index
 * lookups pick drawable and color resources. The avatar adapter loads a circle-cropped image
 * through Glide and records the shown URL in a view tag. The date adapters reformat ISO day
 * strings with shared formatters. The PIResponse adapters split one loading, result and error
 * state across the content, spinner, error view and pull-to-refresh.
 */
package com.zenrivel.mobile.ui.binding

import android.graphics.drawable.Drawable
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.databinding.BindingAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PIResponse
import com.zenrivel.mobile.ui.widget.PIErrorView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Null or any unlisted mood falls back to the same background as "tense".
 */
fun moodBackgroundRes(mood: String?): Int {
    return when (mood) {
        "tense" -> R.drawable.ic_yin_yang_audio_background
        "sitting" -> R.drawable.ic_sitting_audio_background
        "tactile" -> R.drawable.ic_hand_ok_audio_background
        "moving" -> R.drawable.ic_moving_audio_backround
        else -> R.drawable.ic_yin_yang_audio_background
    }
}

@ColorRes
fun gymColorRes(index: Int?): Int {
    // Null or any index other than 0, 1 or 2 gets the index-0 color.
    return when (index) {
        0 -> R.color.color_gym_2min
        1 -> R.color.color_gym_5min
        2 -> R.color.color_gym_12min
        else -> R.color.color_gym_2min
    }
}

@BindingAdapter("avatar")
fun ImageView.setAvatar(url: String?, @DrawableRes placeholderRes: Int = 0) {
    // The tag holds the URL whose image is on screen, so rebinding that URL skips a new request.
    // The tag is written only in onResourceReady, so a rebind while the URL is still loading
    // starts another request.
    if (url != null && getTag(R.id.avatar)?.toString() == url) return

    // With no URL, any pending request is cancelled, the placeholder or nothing is shown, and the
    // tag is reset.
    if (url == null) {
        Glide.with(this).clear(this)
        if (placeholderRes != 0) {
            setImageResource(placeholderRes)
        } else {
            setImageDrawable(null)
        }

        setTag(R.id.avatar, url)

    } else {
        Glide.with(this).load(url)
            .apply(RequestOptions().circleCrop())
            .also { builder ->
                if (placeholderRes != 0) {
                    // The placeholder is set at once so the view is not stale while loading. It
                    // also stays after a failure, because onLoadFailed does nothing.
                    setImageResource(placeholderRes)
                }
            }
            .into(object : CustomViewTarget<ImageView, Drawable>(this) {
                // Shows the placeholder again and clears the tag so a later bind loads the avatar anew
                override fun onResourceCleared(drawable: Drawable?) {
                    if (placeholderRes != 0) {
                        setImageResource(placeholderRes)
                    }
                    setTag(R.id.avatar, null)
                }

                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable>?
                ) {
                    setImageDrawable(resource)
                    setTag(R.id.avatar, url)
                }

                override fun onLoadFailed(drawable: Drawable?) {
                }
            })
    }
}

private val isoDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

@BindingAdapter("date")
fun TextView.setDate(dateString: String?) {
    try {
        if (dateString != null) {
            // Today is detected by formatting the current time with the same ISO pattern and
            // comparing the strings, so only an exact yyyy-MM-dd input can match.
            if (isoDateFormat.format(Calendar.getInstance().time) == dateString) {
                setText(R.string.today)
                setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
                setCompoundDrawablesWithIntrinsicBounds(
                    0, 0,
                    R.drawable.arrow_down_right_drawable_today, 0
                )

            } else {
                // Any other date is shown as short weekday, short month and day, in orange with
                // the plain arrow. A null dateString leaves the view untouched.
                isoDateFormat.parse(dateString)?.let { dateToParse ->
                    text = shortDateFormat.format(dateToParse)
                    setTextColor(ContextCompat.getColor(context, R.color.orange_color))
                    setCompoundDrawablesWithIntrinsicBounds(
                        0, 0,
                        R.drawable.arrow_down_right_drawable, 0
                    )
                }
            }
        }
    } catch (err: Throwable) {
        // An unparseable date leaves the view unchanged
    }
}

private val shortDateFormat = SimpleDateFormat("EEE, MMM d", Locale.US)
private val dayAndMonthFormat = SimpleDateFormat("EEEE dd/MM", Locale.US)

@BindingAdapter("dayOfWeek")
fun TextView.setDayOfWeek(dateString: String?) {
    try {
        if (dateString != null) {
            isoDateFormat.parse(dateString)?.let { date ->
                text = dayAndMonthFormat.format(date)
            }
        }
    } catch (err: Throwable) {
        // An unparseable date leaves the view unchanged
    }
}

@BindingAdapter("timeAgo")
fun AppCompatTextView.setTimeAgo(timestamp: Long) {

    // A future timestamp makes diff negative and falls through to the "recent" text.
    val diff = System.currentTimeMillis() - timestamp
    val timeAgo = context?.resources?.let { res ->
        when {
            // Each count is the truncated quotient plus one: 25 hours gives 1 + 1 = 2 days, and 90
            // seconds gives 2 minutes. The Int count picks the plural form and the Long fills the
            // text. Exactly one minute fails the strict > test and reads as 61 seconds.
            diff > DateUtils.DAY_IN_MILLIS -> (diff / DateUtils.DAY_IN_MILLIS + 1).let { days ->
                res.getQuantityString(R.plurals.days_ago, days.toInt(), days)
            }
            diff > DateUtils.HOUR_IN_MILLIS -> (diff / DateUtils.HOUR_IN_MILLIS + 1).let { hours ->
                res.getQuantityString(R.plurals.hours_ago, hours.toInt(), hours)
            }
            diff > DateUtils.MINUTE_IN_MILLIS -> (diff / DateUtils.MINUTE_IN_MILLIS + 1).let { minutes ->
                res.getQuantityString(R.plurals.minutes_ago, minutes.toInt(), minutes)
            }
            diff > DateUtils.SECOND_IN_MILLIS -> (diff / DateUtils.SECOND_IN_MILLIS + 1).let { seconds ->
                res.getQuantityString(R.plurals.seconds_ago, seconds.toInt(), seconds)
            }
            else -> res.getString(R.string.recent)
        }
    }

    // Without resources, the previous text stays.
    if (timeAgo != null) {
        text = timeAgo
    }
}

@BindingAdapter("visibleIfHasData")
fun<T> setVisibleIfHasData(view: View?, response: PIResponse<T>) {
    // Content shows whenever a result exists, even while reloading or with an error.
    view?.visibility = if (response.result != null) View.VISIBLE else View.GONE
}

@BindingAdapter("errorResult")
fun <T> bindError(view: PIErrorView?, response: PIResponse<T>) {
    // The full error view appears only when nothing has loaded and no request is running.
    view?.visibility = if (response.error != null && response.result == null && !response.isLoading) View.VISIBLE else View.GONE

    // When loading ends with an error and older data exists, that data stays visible and a
    // snackbar reports the error. Otherwise the error view receives it.
    if(!response.isLoading && response.error != null) {
        if (response.result != null)
            view?.showErrorSnackbar(response.error)
        else
            view?.setError(response.error)
    }
}

@BindingAdapter("whileLoading")
fun <T> setVisibleIfLoading(view: View?, response: PIResponse<T>) {
    // The blocking spinner covers only the first load. Once a result exists, the refresh adapter
    // below shows progress instead.
    view?.visibility = if (response.isLoading && response.result == null) View.VISIBLE else View.GONE
}

/**
 * This uses the same attribute, and data binding picks this adapter for SwipeRefreshLayout views
 * by their type.
 */
@BindingAdapter("whileLoading")
fun <T> setRefreshState(layout: SwipeRefreshLayout?, response: PIResponse<T>) {
    layout?.isRefreshing = response.isLoading && response.result != null
    // Pull-to-refresh stays disabled until a first result exists.
    layout?.isEnabled = response.result != null
}
