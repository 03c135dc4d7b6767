/*
 * Opens NewModuleActivity for a result, passing the item as a JSON string under extra_item and
 * matching the reply by requestCode.
 */
package com.zenrivel.mobile.ui.modules

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject

fun AppCompatActivity.startNewModule(
    item: JsonObject, requestCode: Int
) {
    val intent = Intent(this, NewModuleActivity::class.java)
    intent.putExtra("extra_item", item.toString())
    startActivityForResult(intent, requestCode)
}
