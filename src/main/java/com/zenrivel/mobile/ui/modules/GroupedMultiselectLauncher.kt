/*
 * Opens GroupedMultiselectModuleComponentActivity for a result, passing module, step and component
 * as JSON text under the same extra keys ModuleBaseActivity reads back.
 */
package com.zenrivel.mobile.ui.modules

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject

fun AppCompatActivity.startGroupedMultiselect(
  module: JsonObject,
  step: JsonObject,
  component: JsonObject,
  progressId: String?,
  requestCode: Int
) {
  startActivityForResult(
    Intent(
      this,
      GroupedMultiselectModuleComponentActivity::class.java
    ).apply {
      putExtra("extra_module", module.toString())
      putExtra("extra_step", step.toString())
      putExtra("extra_component", component.toString())
      // A null progressId is stored as a null extra, so getStringExtra on the other side returns
      // null.
      putExtra("extra_progress_id", progressId)
    },
    requestCode
  )
}
