/*
 * Opens the goal worksheet screen without waiting for a result.
 */
package com.zenrivel.mobile.ui.goal

import android.app.Activity
import android.content.Intent

fun Activity.startGoalWorksheet() {
    val intent = Intent(this, GoalWorksheetActivity::class.java)
    this.startActivity(intent)
}
