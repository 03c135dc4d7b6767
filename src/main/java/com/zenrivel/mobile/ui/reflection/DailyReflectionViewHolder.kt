/*
 * Binds one list row that sums up a day: its weekday label and each question with its answer,
 * collapsed by default to the first question behind a show more/less toggle. bind rebuilds the
 * rows each time, so a recycled holder shows only the new item. It also creates fresh toggle
 * closures that capture this item's row count.
 */
package com.zenrivel.mobile.ui.reflection

import com.zenrivel.mobile.repository.getChildren
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.binding.setDayOfWeek

/** Shows daily reflection summary for one day. */
class DailyReflectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val dayText: TextView? = itemView.findViewById(R.id.day)
    private val questionsLayout: LinearLayout? = itemView.findViewById(R.id.questions_layout)
    private val showMoreButton: TextView? = itemView.findViewById(R.id.show_more_less)

    fun bind(item: JsonObject) {
        val inflater = LayoutInflater.from(itemView.context)

        if (dayText != null) {
            dayText.setDayOfWeek(PostUtils.getDate(item))
        }

        // Clearing before adding keeps rows from an earlier bound item out of a recycled holder.
        questionsLayout?.removeAllViews()
        val day = PostUtils.getDayContent(item)
        if (day != null) {
            day.getChildren()?.forEach { step ->
                PostUtils.getElements(step.asJsonObject)?.forEach { element ->
                    val question = element.asJsonObject
                    if (questionsLayout != null) {
                        val view = inflater.inflate(R.layout.list_item_question_and_answer, questionsLayout, false)
                        view.findViewById<TextView>(R.id.question)?.text = PostUtils.getText(PostUtils.getQuestion(question))
                        view.findViewById<TextView>(R.id.answer)?.text = PostUtils.getAnswer(question)
                        // Rows without an answer show only the question.
                        view.findViewById<TextView>(R.id.answer)?.visibility = if (PostUtils.getAnswer(question) == null) View.GONE else View.VISIBLE
                        questionsLayout.addView(view)
                    }
                }
            }
        }

        // Counted after all rows are added; the toggle appears only for two or more rows, because
        // a single row has nothing to collapse.
        val childCount = questionsLayout?.childCount ?: 0
        showMoreButton?.visibility = if (childCount > 1) View.VISIBLE else View.GONE
        // Collapses the list to the first row by hiding indices from 1 upward. The loop runs to
        // childCount inclusive, and the safe call makes the index past the last row do nothing.
        val showMore = { ->
            for (i in 1..childCount) {
                questionsLayout?.getChildAt(i)?.visibility = View.GONE
            }
            showMoreButton?.setText(R.string.show_more)
            showMoreButton?.setTextColor(ContextCompat.getColor(itemView.context, R.color.color_user))
            showMoreButton?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_more, 0)
        }
        val showLess = { ->
            for (i in 1..childCount) {
                questionsLayout?.getChildAt(i)?.visibility = View.VISIBLE
            }
            showMoreButton?.setText(R.string.show_less)
            showMoreButton?.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorPrimary))
            showMoreButton?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_less, 0)
        }

        showMoreButton?.setOnClickListener {
            // The visibility of the row at index 1 stands for the whole group, since both closures
            // change every row after the first together. If that row is missing, neither branch
            // runs.
            when (questionsLayout?.getChildAt(1)?.visibility) {
                View.VISIBLE -> {
                    showMore()
                }
                View.GONE -> {
                    showLess()
                }
            }
        }
        // Each bind starts collapsed; for example, with 3 rows, rows 1 and 2 are hidden and only
        // row 0 shows until the toggle is tapped.
        if (childCount > 1) {
            showMore()
        }
    }
}
