/*
 * Builds and starts intents for MainActivity. The two builders return an intent without starting
 * it. Each carries an action naming the section to open and the day as an extra, plus the index
 * for coach challenges. The other two functions start the activity directly, one with the show_gym
 * action and one with no action.
 */
package com.zenrivel.mobile.ui.main

import android.content.Context
import android.content.Intent

fun Context.showCoachChallengeIntent(day: String, index: Int): Intent {
    val intent = Intent(this, MainActivity::class.java)
    intent.putExtra("extra_day", day)
    intent.putExtra("extra_index", index)
    intent.action = "com.zenrivel.mobile.OPEN_COACH_CHALLENGE"

    return intent
}

fun Context.showDailyFocusIntent(day: String): Intent {
    val intent = Intent(this, MainActivity::class.java)
    intent.action = "com.zenrivel.mobile.OPEN_DAILY_FOCUS"
    intent.putExtra("extra_day", day)
    return intent
}

fun Context.showGymSection() {
    var intent = Intent(this, MainActivity::class.java)
    intent.action = "show_gym"
    startActivity(intent)
}

fun Context.startMainActivity() {
    startActivity(Intent(this, MainActivity::class.java))
}

/** The two starts above, in the form the welcome and level-up screens call them. */
object MainIntents {
    fun startMainActivity(context: Context) = context.startMainActivity()

    fun showGymSection(context: Context) = context.showGymSection()
}
