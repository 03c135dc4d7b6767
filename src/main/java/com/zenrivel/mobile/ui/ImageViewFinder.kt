package com.zenrivel.mobile.ui

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import kotlin.reflect.KProperty

// Property delegate that looks up the view by its id.
internal inline class ImageViewFinder(private val viewId: Int) {

    /**
     * Looks up on every read without caching. Null if the receiver is null or has no child with
     * this id.
     */
    operator fun getValue(view: View?, property: KProperty<*>): AppCompatImageView? =
        view?.findViewById(viewId)
}
