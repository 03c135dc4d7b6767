/*
 * Opens AllReflectionsActivity from any Activity through an explicit intent.
 */
package com.zenrivel.mobile.ui.reflection

import android.app.Activity
import android.content.Intent

fun Activity.showAllReflections() {
    startActivity(Intent(this, AllReflectionsActivity::class.java))
}
