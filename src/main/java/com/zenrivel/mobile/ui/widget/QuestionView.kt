/*
 * Shows a question from a JSON post element and switches between an empty-answer prompt and the
 * stored answer with an edit control. Clicking the answer row runs onType or onEdit, depending on
 * which state was bound.
 */
package com.zenrivel.mobile.ui.widget

import com.zenrivel.mobile.repository.getTitle
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils

class QuestionView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    init {
        View.inflate(context, R.layout.widget_question_layout, this)
    }

    fun bind(
        element: JsonObject,
        onType: () -> Unit,
        onEdit: () -> Unit
    ) {
        // Each lookup is null-safe, so a layout missing a view just skips that step.
        findViewById<TextView>(R.id.question_title)?.text = PostUtils.getQuestion(element).getTitle()
        val answer = PostUtils.getAnswer(element)
        // Both branches set every view's visibility and replace the click listener, so rebinding
        // this view to another element leaves no state from the earlier bind.
        if (answer == null) {
            findViewById<TextView>(R.id.type_answer)?.visibility = VISIBLE
            findViewById<TextView>(R.id.your_answer_title)?.visibility = GONE
            findViewById<TextView>(R.id.answer)?.visibility = GONE
            findViewById<TextView>(R.id.edit)?.visibility = GONE
            findViewById<View>(R.id.answer_layout)?.setOnClickListener(TypeClickListener(onType))
        } else {
            findViewById<TextView>(R.id.type_answer)?.visibility = GONE
            findViewById<TextView>(R.id.your_answer_title)?.visibility = VISIBLE
            findViewById<TextView>(R.id.edit)?.visibility = VISIBLE
            findViewById<TextView>(R.id.answer)?.visibility = VISIBLE
            findViewById<TextView>(R.id.answer)?.text = answer
            findViewById<View>(R.id.answer_layout)?.setOnClickListener(EditClickListener(onEdit))
        }
    }
}
