/*
 * Shows one reflection step as a list of options, of which one row at most is marked selected at a
 * time. showReflection reads the step at position and records its question id and default answer.
 * It then inflates a row for each option; a tap updates selectedAnswer and enables the next
 * button. onComplete and onNext hand questionId and selectedAnswer to the listener, so they report
 * whatever showReflection and the last tap left in those two fields.
 */
package com.zenrivel.mobile.ui.reflection

import com.zenrivel.mobile.repository.getChildren
import com.zenrivel.mobile.repository.getTitle
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils

class MultiSelectReflectionFragment2 : ReflectionDetailFragment() {

	private val questionView by ViewHolder<TextView>(R.id.question)
	private val itemsLayout by ViewHolder<LinearLayout>(R.id.items_layout)

	private var selectedAnswer: String? = null
	private var questionId: String? = null

	override fun onComplete() {
		listener?.saveAndNext(questionId, selectedAnswer)
	}

	override fun onNext() {
		listener?.saveAndPrevious(questionId, selectedAnswer)
	}

	override fun showReflection(reflection: JsonObject) {
		super.showReflection(reflection)
		(if (isSurvey) PostUtils.getSurveyPart(reflection) else reflection).getChildren()
			?.get(position)?.asJsonObject
			?.let {postWraper ->
				itemsLayout?.removeAllViews()
				// Cleared so that, if this step has no post, no answer from an earlier step is
				// kept.
				selectedAnswer = null
				PostUtils.getElements(postWraper)
					?.get(0)?.asJsonObject
					?.let { post ->
						questionId = PostUtils.getId(post)
						selectedAnswer = PostUtils.getDefaultItem(post)?.asString
						// Next is enabled only when the post has a default item; without one it
						// stays disabled until a row is tapped.
						nextButton?.isEnabled = selectedAnswer != null
						PostUtils.getNestedMessage(post)
							?.let { nestedPost ->
								questionView?.text = PostUtils.getText(nestedPost)
								PostUtils.getItems(nestedPost)?.map { it.asJsonObject }
									?.forEach { option ->
										itemsLayout?.let {
											val itemView = LayoutInflater.from(context)
												.inflate(R.layout.item_multi_select, itemsLayout, false)
											itemView.findViewById<TextView>(R.id.title)?.text = option.getTitle()
											// A row starts selected when its option id equals the
											// default answer.
											itemView.isSelected = selectedAnswer == PostUtils.getId(option)
											itemView.setOnClickListener {
												// Deselects the rows first, so only the tapped row
												// stays selected.
												itemsLayout?.childCount?.let {
													for (i in 0..it) {
														itemsLayout?.getChildAt(i)?.isSelected = false
													}
												}
												itemView.isSelected = true
												selectedAnswer = PostUtils.getId(option)
												nextButton?.isEnabled = true

											}
											it.addView(itemView)
										}
									}
							}
					}
			}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
		inflater.inflate(R.layout.fragment_multi_select_reflection, container, false)

}
