/*
 * Starts the saboteurs assessment result activity for a result, so its outcome returns to the
 * calling activity's onActivityResult under the given request code.
 */
package com.zenrivel.mobile.ui.saboteur

import android.app.Activity
import android.content.Intent

fun Activity.showSaboteursAssessmentResult(requestCode: Int) {
    startActivityForResult(
        Intent(this, SaboteursAssessmentResultActivity::class.java),
        requestCode
    )
}
