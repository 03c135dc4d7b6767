/*
 * Starts ManualGymActivity so its result returns to this activity's onActivityResult under
 * requestCode.
 */
package com.zenrivel.mobile.ui.gym

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

fun AppCompatActivity.startManualGym(requestCode: Int) {
    startActivityForResult(
        Intent(this, ManualGymActivity::class.java),
        requestCode
    )
}
