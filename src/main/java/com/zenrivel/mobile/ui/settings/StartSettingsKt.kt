package com.zenrivel.mobile.ui.settings

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/**
 * Opens the settings screen for a result with the given [requestCode].
 */
fun AppCompatActivity.startSettings(requestCode: Int) {
    // The result comes back to this activity's onActivityResult under requestCode.
    startActivityForResult(Intent(this, SettingsActivity::class.java), requestCode)
}
