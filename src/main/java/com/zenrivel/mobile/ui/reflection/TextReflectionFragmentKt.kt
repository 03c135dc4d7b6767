/*
 * Creates a text reflection step, bundling its arguments under the same keys the fragment reads.
 * The mode and the previous and last flags are stored too, but the fragment's own code reads only
 * the string keys.
 */
package com.zenrivel.mobile.ui.reflection

import android.os.Bundle

object EditTextReflectionFactory {
internal fun newInstance(
    id: String?,
    header: String?,
    title: String?,
    placeholder: String?,
    answer: String?,
    mode: Int,
    previous: Boolean,
    last: Boolean
) = TextReflectionFragment().apply {
    arguments = Bundle().apply {
        putString("extra_id", id)
        putString("extra_header", header)
        putString("extra_title", title)
        putString("extra_answer", answer)
        putInt("extra_mode", mode)
        putBoolean("extra_previous", previous)
        putBoolean("extra_last", last)
        putString("extra_placeholder", placeholder)
    }
}
}
