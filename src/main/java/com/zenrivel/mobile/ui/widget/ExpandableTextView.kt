/*
 * Tells a listener, after every layout, whether maxLines cuts the text off. The check is posted so
 * it runs once layout has finished and the text's line layout is ready. No limit, empty text or
 * text that fits all report false.
 */
package com.zenrivel.mobile.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class ExpandableTextView(context: Context, attrs: AttributeSet) : AppCompatTextView(context, attrs) {

    private var expandListener: ((Boolean) -> Unit)? = null

    fun setExpandListener(listener: ((Boolean) -> Unit)?) {
        this.expandListener = listener
    }

    @SuppressLint("SetTextI18n", "DrawAllocation")
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        post {
            if (maxLines < Int.MAX_VALUE) {
                val lines = layout.lineCount.coerceAtMost(maxLines)
                val textLength = text?.length ?: 0
                if (textLength > 0 && layout.getLineEnd(lines - 1) < textLength) {
                    expandListener?.invoke(true)
                } else {
                    expandListener?.invoke(false)
                }
            } else {
                expandListener?.invoke(false)
            }
        }
    }
}
