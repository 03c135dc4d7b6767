/*
 * Opens ModuleActivity for a result with the item serialized as extra_item; a null item is sent as
 * the text null.
 */
package com.zenrivel.mobile.ui.modules

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject

fun AppCompatActivity.startModule(item: JsonObject?, requestCode: Int) {
  startActivityForResult(Intent(this, ModuleActivity::class.java)
      .apply { putExtra("extra_item", item.toString()) },
    requestCode)
}
