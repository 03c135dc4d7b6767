/*
 * Builds a QuestionsReflectionFragment and sets its arguments to a bundle filled by
 * applyArguments.
 */
package com.zenrivel.mobile.ui.reflection

import android.os.Bundle

object QuestionsReflectionFactory {

	fun create(day: Int, isSurvey: Boolean, isEditable: Boolean, isComplete: Boolean) = QuestionsReflectionFragment().apply {
		Bundle().apply {
			applyArguments(day, isSurvey, isEditable, isComplete)
		}.run {
			arguments = this
		}
	}

}
