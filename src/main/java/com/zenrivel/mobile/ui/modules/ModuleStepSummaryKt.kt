/*
 * Opens ModuleStepSummaryActivity for a result. It passes the module and step as JSON strings,
 * plus a progress id that may be null, as intent extras, and the result comes back under
 * requestCode.
 */
package com.zenrivel.mobile.ui.modules

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject

fun AppCompatActivity.startModuleStepSummary(
    moduleItem: JsonObject,
    stepItem: JsonObject,
    progressId: String?, requestCode: Int
) {
    val intent = Intent(this, ModuleStepSummaryActivity::class.java)
    intent.putExtra("extra_module_item", moduleItem.toString())
    intent.putExtra("extra_step_item", stepItem.toString())
    intent.putExtra("extra_progress_id", progressId)
    startActivityForResult(intent, requestCode)
}
