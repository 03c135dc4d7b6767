/*
 * Builds a MultiSelectReflectionFragment2 and sets its arguments to a bundle filled by
 * applyArguments.
 */
package com.zenrivel.mobile.ui.reflection

import android.os.Bundle

object SelectReflectionFactory {

	fun create(
		day: Int, isSurvey: Boolean, isEditable: Boolean, isComplete: Boolean
	) = MultiSelectReflectionFragment2().apply {
		Bundle().apply {
			applyArguments(day, isSurvey, isEditable, isComplete)
		}.run { arguments = this }
	}

}
