/*
 * Property delegate that reads and writes a TextView's text as a String through the by keyword.
 */
package com.zenrivel.mobile.ui.binding

import android.widget.TextView
import kotlin.reflect.KProperty

class TextViewProperty(private val textView: TextView?) {
    public operator fun getValue(thisRef: Any?, property: KProperty<*>): String {
        // With no view, null.toString() yields the string "null".
        return textView?.text.toString()
    }

    public operator fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
        textView?.text = value
    }
}
