/*
 * Shows every question of one reflection step as a QuestionView row with two callbacks. The rows
 * are redrawn whenever the view model's reflection LiveData emits a non-null value, and the goals
 * text is read from UserPreferences. showReflection rebuilds the list from the step at position.
 * The next button is enabled only when every question already has an answer. Each row's second
 * callback opens answer editing for that question with request code 3.
 */
package com.zenrivel.mobile.ui.reflection

import com.zenrivel.mobile.repository.getChildren
import com.zenrivel.mobile.repository.placeholderOf
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.widget.QuestionView
import com.zenrivel.mobile.util.toJsonObjects

class QuestionsReflectionFragment : ReflectionDetailFragment() {

	private val questionsLayout by ViewHolder<LinearLayout>(R.id.questions_layout)
	private val goalsView by ViewHolder<TextView>(R.id.goals_description)

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// The observer is tied to lifecycleOwner; each non-null emission rebuilds all rows, and
		// null emissions are ignored.
		reflectionViewModel?.reflectionLive?.observe(lifecycleOwner, Observer {
			it?.let {showReflection(it)}
		})
		goalsView?.text = context?.let { UserPreferences(it).goal }
	}

	override fun showReflection(reflection: JsonObject) {
		super.showReflection(reflection)
		(if (isSurvey) PostUtils.getSurveyPart(reflection) else reflection).getChildren()
			?.get(position)?.asJsonObject
			?.let { postWraper ->
				questionsLayout?.removeAllViews()
				// Starts true and turns false at the first unanswered question, so a step with no
				// questions counts as complete. For example, three questions with one null answer
				// leave next disabled.
				var isComplete = true
				PostUtils.getElements(postWraper)?.toJsonObjects()
					?.forEach { question ->
						question?.let {
							// The earlier removeAllViews keeps rows from a previous emission from
							// piling up beside the new ones.
							questionsLayout?.addView(
								layoutInflater?.inflate(
									R.layout.widget_question,
									questionsLayout,
									false
								)?.apply {
									(this as QuestionView).run {
										setBackgroundColor(ContextCompat.getColor(context, R.color.color_window_background))
										bind(
											question,
											{
												// The first callback opens the single-step activity
												// with survey off and request code 2. It does
												// nothing without a day or an activity.
												// On a survey page it runs over the survey's steps.
												listener?.day?.let { day ->
													activity?.run {
														SingleStepReflectionLauncher.run {
															startSingleStepReflectionActivity(day, if (isSurvey) PostUtils.getSurveyPart(reflection) ?: reflection else reflection, false, 2)
														}
													}
												}
											},
											{
												listener?.day?.let { day -> activity?.let {
													// The edit screen gets the question id, the day, the
													// step and question texts, the placeholder and the
													// current answer.
													it.startEditAnswer(
														PostUtils.getId(question),
														day,
														PostUtils.getText(postWraper),
														PostUtils.getText(PostUtils.getNestedMessage(question)),
														PostUtils.getNestedMessage(question).placeholderOf,
														PostUtils.getAnswer(question),
														3
													)
												}
												}
											}
										)
										// A single question without an answer marks the whole step
										// incomplete.
										if (PostUtils.getAnswer(question) == null) {
											isComplete = false
										}
									}
								}
							)
						}
					}
				nextButton?.isEnabled = isComplete
			}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
		inflater.inflate(R.layout.fragment_step_text_input, container, false)

}
