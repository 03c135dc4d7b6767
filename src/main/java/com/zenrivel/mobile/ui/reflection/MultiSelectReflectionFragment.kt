/*
 * Shows one multiple-choice question of a reflection and tracks the set of selected option ids.
 * For each shown reflection it picks the question at this fragment's position, taken from the
 * survey part when isSurvey is set. It restores the first answer's stored selection, builds one
 * row per option, and keeps the next button enabled only while something is selected. The
 * selection goes back to the listener as a JSON array string of ids, filed under the answer's
 * reflection id.
 */
package com.zenrivel.mobile.ui.reflection

import com.zenrivel.mobile.repository.getTitle
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils
import java.util.HashSet

class MultiSelectReflectionFragment : ReflectionDetailFragment() {
    private val questionView by ViewHolder<TextView>(R.id.question)
    private val itemsLayout by ViewHolder<LinearLayout>(R.id.items_layout)
    /**
     * Holds option ids, not labels. Being a set, it collapses duplicates and does not keep tapping
     * order in the saved array.
     */
    private val selectedItems = HashSet<String>()
    private var reflectionId: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_multi_select_reflection, container, false)

    override fun showReflection(reflection: JsonObject) {
        super.showReflection(reflection)

        // The position must be a valid index into the question list, because JsonArray.get does
        // not return null for an index that is out of range.
        val list = PostUtils.getQuestionList(if (isSurvey)
            PostUtils.getSurveyReflection(reflection)
        else reflection)?.get(position)?.asJsonObject

        list?.let { question ->
            itemsLayout?.removeAllViews()
            // Rows and selection are both reset, so showing a reflection again rebuilds from its
            // stored answer instead of merging with the old taps.
            selectedItems.clear()
            // Only the first answer of the question is read, both for the saved selection and for
            // the options source.
            val answer = PostUtils.getAnswers(question)?.get(0)?.asJsonObject

            answer?.let {
                reflectionId = PostUtils.getReflectionId(answer)
                PostUtils.getAnswerItem(answer)?.let { item ->
                    item.asJsonArray?.forEach { selectedItems.add(it.asString) }
                }
                // Set from the restored selection before any row exists; for example, a stored
                // ["a"] enables next at once.
                nextButton?.isEnabled = selectedItems.size > 0
                PostUtils.getOptionsSource(answer)?.let { options ->
                    questionView?.text = options.getTitle()
                    PostUtils.getOptions(options)
                        ?.map { it.asJsonObject }
                        ?.forEach { option ->
                            itemsLayout?.let {
                                val itemView = LayoutInflater.from(context).inflate(
                                    R.layout.item_multi_select, itemsLayout, false
                                )
                                itemView.findViewById<TextView>(R.id.title)?.text = PostUtils.getOptionLabel(option)
                                // A row starts selected when its option id was in the stored
                                // answer.
                                itemView.isSelected = selectedItems.contains(PostUtils.getReflectionId(option))
                                itemView.setOnClickListener {
                                    // Each tap flips the row, updates the set to match, and then
                                    // re-checks whether next may be enabled.
                                    itemView.isSelected = !itemView.isSelected
                                    if (itemView.isSelected) {
                                        selectedItems.add(PostUtils.getReflectionId(option))
                                    } else {
                                        selectedItems.remove(PostUtils.getReflectionId(option))
                                    }
                                    nextButton?.isEnabled = selectedItems.size > 0
                                }

                                it.addView(itemView)
                            }
                        }
                }
            }
        }
    }

    override fun onNext() {
        listener?.saveAndPrevious(
            reflectionId,
            JsonArray().apply {
                // For example, selected ids a and b are sent as the string ["a","b"], in the set's
                // own order.
                selectedItems.forEach { add(it) }
            }.toString()
        )
    }

    override fun onComplete() {
        listener?.saveAndNext(
            reflectionId,
            JsonArray().apply {
                selectedItems.forEach { add(it) }
            }.toString()
        )
    }
}
