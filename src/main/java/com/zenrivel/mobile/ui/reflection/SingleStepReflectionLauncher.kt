/*
 * Starts SingleStepReflectionActivity for a result, passing the day, the reflection as JSON text
 * and the survey flag as extras. The member extension, start and the top-level extension all end
 * in the same startActivityForResult call with the caller's request code.
 */
package com.zenrivel.mobile.ui.reflection

import android.app.Activity
import android.content.Intent
import com.google.gson.JsonObject

object SingleStepReflectionLauncher {

	fun Activity.startSingleStepReflectionActivity(day: String, reflection: JsonObject, enableSurvey: Boolean, requestCode: Int) {
		val intent = Intent(this@startSingleStepReflectionActivity, SingleStepReflectionActivity::class.java)
			.apply {
				putExtra("extra_day", day)
				// Sent as JSON text made by JsonObject.toString.
				putExtra("reflection", reflection.toString())
				putExtra("enable_survey", enableSurvey)
			}
		this@startSingleStepReflectionActivity.startActivityForResult(intent, requestCode)
	}

	fun start(activity: Activity, day: String, reflection: JsonObject, enableSurvey: Boolean, requestCode: Int) =
		activity.startSingleStepReflectionActivity(day, reflection, enableSurvey, requestCode)

}

/** The launcher's function for callers outside its object (DayViewModel). */
fun Activity.startSingleStepReflectionActivity(day: String, reflection: JsonObject, enableSurvey: Boolean, requestCode: Int) =
	SingleStepReflectionLauncher.start(this, day, reflection, enableSurvey, requestCode)
