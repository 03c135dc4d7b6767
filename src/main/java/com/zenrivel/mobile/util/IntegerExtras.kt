package com.zenrivel.mobile.util

import android.os.Bundle
import kotlin.reflect.KProperty

// Property delegate that reads and writes an Int under the given key of a Bundle.
internal inline class IntegerExtras(private val inlineProperty: String) {

    operator fun getValue(thisRef: Bundle?, property: KProperty<*>): Int? {
        // A missing key reads as 0, not null; null comes only from a null Bundle.
        return thisRef?.getInt(inlineProperty)
    }

    operator fun setValue(thisRef: Bundle?, property: KProperty<*>, value: Int?) {
        // Assigning null leaves any stored value in place rather than removing it.
        if (value != null) {
            thisRef?.putInt(inlineProperty, value)
        }
    }
}
