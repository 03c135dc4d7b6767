package com.zenrivel.mobile.util

import android.content.Intent
import kotlin.reflect.KProperty

/** Delegate that keeps a string list extra of an [Intent] under the key [inlineProperty]. */
internal inline class IntentListExtras(val inlineProperty: String) {
    /**
     * Returns null when the intent or the extra is missing.
     */
    operator fun getValue(intent: Intent?, property: KProperty<*>): ArrayList<String>? =
        intent?.getStringArrayListExtra(inlineProperty)

    /**
     * A null intent drops the write silently. A null value is stored under the key.
     */
    operator fun setValue(intent: Intent?, property: KProperty<*>, value: ArrayList<String>?) {
        intent?.putExtra(inlineProperty, value)
    }
}
