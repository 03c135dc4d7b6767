/*
 * Opens FindMyAssessmentActivity for a result under the caller's request code.
 */
package com.zenrivel.mobile.ui.saboteur

import android.app.Activity
import android.content.Intent

fun Activity.startFindMyAssessment(requestCode: Int) {
    startActivityForResult(Intent(this, FindMyAssessmentActivity::class.java), requestCode)
}
