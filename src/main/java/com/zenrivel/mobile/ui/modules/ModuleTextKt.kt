/*
 * Opens ModuleTextComponentActivity for a result. It passes the module, step and component as JSON
 * strings, plus a progress id that may be null, as extras, and the caller matches the result by
 * requestCode.
 */
package com.zenrivel.mobile.ui.modules

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject

fun AppCompatActivity.startModuleTextActivity(
    module: JsonObject,
    step: JsonObject,
    component: JsonObject,
    progressId: String?,
    requestCode: Int
) {
    val intent = Intent(this, ModuleTextComponentActivity::class.java)
    intent.putExtra("extra_module", module.toString())
    intent.putExtra("extra_step", step.toString())
    intent.putExtra("extra_component", component.toString())
    intent.putExtra("extra_progress_id", progressId)
    startActivityForResult(intent, requestCode)
}
