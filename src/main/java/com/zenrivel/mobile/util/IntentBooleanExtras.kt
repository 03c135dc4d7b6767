package com.zenrivel.mobile.util

import android.content.Intent
import kotlin.reflect.KProperty

/** Delegate that keeps a Boolean extra of an [Intent] under the key [inlineProperty]. */
internal inline class IntentBooleanExtras(val inlineProperty: String) {
    /**
     * A missing extra and a null intent both read as false.
     */
    operator fun getValue(intent: Intent?, property: KProperty<*>): Boolean = intent?.getBooleanExtra(inlineProperty, false) ?: false

    operator fun setValue(intent: Intent?, property: KProperty<*>, value: Boolean) {
        intent?.putExtra(inlineProperty, value)
    }
}
