package com.zenrivel.mobile.util

import android.os.Bundle
import kotlin.reflect.KProperty

// Property delegate that reads and writes a list of strings under the given key of a Bundle.
internal inline class ListExtras(private val inlineProperty: String) {

    operator fun getValue(thisRef: Bundle?, property: KProperty<*>): ArrayList<String>? {
        // Null comes from a null Bundle or a missing key.
        return thisRef?.getStringArrayList(inlineProperty)
    }

    operator fun setValue(thisRef: Bundle?, property: KProperty<*>, value: ArrayList<String>?) {
        // A null list is stored as null and reads back as null.
        thisRef?.putStringArrayList(inlineProperty, value)
    }
}
