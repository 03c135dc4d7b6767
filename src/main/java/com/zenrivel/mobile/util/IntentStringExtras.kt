package com.zenrivel.mobile.util

import android.content.Intent
import kotlin.reflect.KProperty

/** Delegate that keeps a String extra of an [Intent] under the key [inlineProperty]. */
internal inline class IntentStringExtras(val inlineProperty: String) {
    /**
     * Returns null when the intent or the extra is missing.
     */
    operator fun getValue(intent: Intent?, property: KProperty<*>): String? = intent?.getStringExtra(inlineProperty)

    /**
     * A null intent drops the write. A null value is stored under the key.
     */
    operator fun setValue(intent: Intent?, property: KProperty<*>, value: String?) {
        intent?.putExtra(inlineProperty, value)
    }
}
