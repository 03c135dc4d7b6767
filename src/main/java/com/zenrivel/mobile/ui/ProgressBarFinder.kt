package com.zenrivel.mobile.ui

import android.view.View
import android.widget.ProgressBar
import kotlin.reflect.KProperty

// Property delegate that looks up the view by its id.
internal inline class ProgressBarFinder(private val viewId: Int) {

    /**
     * Looks up on every read without caching. Null if the receiver is null or has no matching id.
     */
    operator fun getValue(view: View?, property: KProperty<*>): ProgressBar? =
        view?.findViewById(viewId)
}
