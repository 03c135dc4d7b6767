package com.zenrivel.mobile.util

import android.os.Bundle
import kotlin.reflect.KProperty

// Property delegate that reads and writes a String under the given key of a Bundle.
internal inline class StringExtras(private val inlineProperty: String) {

    operator fun getValue(thisRef: Bundle?, property: KProperty<*>): String? {
        // Null comes from a null Bundle or a missing key.
        return thisRef?.getString(inlineProperty)
    }

    operator fun setValue(thisRef: Bundle?, property: KProperty<*>, value: String?) {
        // Writing to a null Bundle is a no-op.
        thisRef?.putString(inlineProperty, value)
    }
}
