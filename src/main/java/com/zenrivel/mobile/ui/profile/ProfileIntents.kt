/*
 * Builds intents that open ProfileActivity, either with a tab name in the extras or started
 * directly.
 */
package com.zenrivel.mobile.ui.profile

import android.app.Activity
import android.content.Context
import android.content.Intent

fun Context.getProfileIntent(tab: String) = Intent(this, ProfileActivity::class.java)
        .apply {
            putExtra("extra_tab", tab)
        }

fun Activity.startProfile(requestCode: Int = -1) {
    val intent = Intent(this, ProfileActivity::class.java)
    // Only a positive request code asks for a result, and the default -1 or a 0 uses plain
    // startActivity.
    if (requestCode > 0) startActivityForResult(intent, requestCode) else startActivity(intent)
}
