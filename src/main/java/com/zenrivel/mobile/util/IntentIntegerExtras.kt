package com.zenrivel.mobile.util

import android.content.Intent
import kotlin.reflect.KProperty

/** Delegate that keeps an Int extra of an [Intent] under the key [inlineProperty]. */
internal inline class IntentIntegerExtras(val inlineProperty: String) {
    /**
     * A missing extra reads as 0. Null comes back only when the intent is null.
     */
    operator fun getValue(intent: Intent?, property: KProperty<*>): Int? = intent?.getIntExtra(inlineProperty, 0)

    operator fun setValue(intent: Intent?, property: KProperty<*>, value: Int?) {
        intent?.putExtra(inlineProperty, value)
    }
}
