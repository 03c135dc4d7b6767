package com.zenrivel.mobile.util

import android.os.Bundle
import kotlin.reflect.KProperty

// Property delegate that reads and writes a Boolean under the given key of a Bundle.
internal inline class BooleanExtras(private val inlineProperty: String) {

    operator fun getValue(thisRef: Bundle?, property: KProperty<*>): Boolean {
        // A missing key and a null Bundle both read as false.
        return thisRef?.getBoolean(inlineProperty) ?: false
    }

    operator fun setValue(thisRef: Bundle?, property: KProperty<*>, value: Boolean) {
        // Writing to a null Bundle is a no-op.
        thisRef?.putBoolean(inlineProperty, value)
    }
}
