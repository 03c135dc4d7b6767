/*
 * Opens ModuleStepActivity for a result with the module and step items as JSON text and the
 * progress id and title as extras.
 */
package com.zenrivel.mobile.ui.modules

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject

fun AppCompatActivity.startModuleStep(
  moduleItem: JsonObject,
  stepItem: JsonObject,
  progressId: String?,
  progressTitle: String?,
  requestCode: Int
) {
  startActivityForResult(
      Intent(this, ModuleStepActivity::class.java).apply {
        putExtra("extra_module_item", moduleItem.toString())
        putExtra("extra_step_item", stepItem.toString())
        putExtra("extra_progress_id", progressId)
        // Unlike progressId, a null title arrives as the text null, because toString is applied.
        putExtra("extra_progress_title", progressTitle.toString())
      },
      requestCode)
}
