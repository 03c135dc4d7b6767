/*
 * Gives two ways to open ModuleWorksheetActivity, and both send the module as a JSON string with a
 * progress id that may be null. The Context version, used by the step list's worksheet row, starts
 * the activity without waiting for a result and sends no step or component. The AppCompatActivity
 * version also sends the step and component, and starts the activity for a result under
 * requestCode.
 */
package com.zenrivel.mobile.ui.modules

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject

fun Context.startModuleWorksheetActivity(module: JsonObject, progressId: String?) {
    val intent = Intent(this, ModuleWorksheetActivity::class.java)
    intent.putExtra("extra_module", module.toString())
    intent.putExtra("extra_progress_id", progressId)
    startActivity(intent)
}

fun AppCompatActivity.startModuleWorksheetActivity(
    module: JsonObject,
    step: JsonObject,
    component: JsonObject,
    progressId: String?,
    requestCode: Int
) {
    val intent = Intent(this, ModuleWorksheetActivity::class.java)
    intent.putExtra("extra_module", module.toString())
    intent.putExtra("extra_step", step.toString())
    intent.putExtra("extra_component", component.toString())
    intent.putExtra("extra_progress_id", progressId)
    startActivityForResult(intent, requestCode)
}
