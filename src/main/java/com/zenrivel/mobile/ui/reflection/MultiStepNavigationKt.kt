/*
 * Opens the multi-step reflection screen for a result. It passes the day, the reflection
 * serialised to a JSON string, and whether it is the weekly reflection.
 */
package com.zenrivel.mobile.ui.reflection

import android.app.Activity
import android.content.Intent
import com.google.gson.JsonObject

internal fun Activity.startMultiStepReflectionActivity(
    dayString: String,
    reflection: JsonObject,
    isWeekly: Boolean,
    requestCode: Int
) {
    val intent = Intent(this, MultiStepReflectionActivity::class.java)
    intent.putExtra("extra_day", dayString)
    intent.putExtra("reflection", reflection.toString())
    intent.putExtra("is_weekly_reflection", isWeekly)
    startActivityForResult(intent, requestCode)
}
