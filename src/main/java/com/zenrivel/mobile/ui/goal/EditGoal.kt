/*
 * Launches the goal editor for a result tagged with the given request code.
 */
package com.zenrivel.mobile.ui.goal

import android.app.Activity
import android.content.Intent

fun Activity.editGoal(requestCode: Int) {
    val intent = Intent(this, EditGoalActivity::class.java)
    startActivityForResult(intent, requestCode)
}
