/*
 * Opens LevelUpActivity for a result only when LevelUpPrefs has not yet recorded the level for the
 * target. It returns whether the screen was launched.
 */
package com.zenrivel.mobile.ui.level

import android.app.Activity
import android.content.Intent

fun Activity.startLevelUp(level: Int, target: String, requestCode: Int): Boolean {
    var handled = false
    val prefs = LevelUpPrefs.getInstance(this)
    // With 3 saved for the target, level 4 launches the screen and level 3 returns false.
    if (!prefs.hasReachedLevel(target, level)) {
        startActivityForResult(Intent(this, LevelUpActivity::class.java).apply {
            putExtra("extra_level", level)
            putExtra("extra_target", target)
        }, requestCode)
        handled = true
    }
    return handled
}
