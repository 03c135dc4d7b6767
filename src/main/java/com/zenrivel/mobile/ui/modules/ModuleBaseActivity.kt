/*
 * Base screen for one module component. It parses module, step, component and progress id from the
 * launch intent, records the step on first creation, and saves timestamped progress when asked. A
 * result observed from the view model's data store replaces the component, so later reads of
 * component and submitProgress use that copy rather than the intent's. Errors from the cache store
 * are shown in a dialog tagged submit_error.
 */
package com.zenrivel.mobile.ui.modules

import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.base.ViewModelActivity
import com.zenrivel.mobile.ui.errors.showErrorDialog
import com.zenrivel.mobile.ui.viewmodel.ComponentViewModel

abstract class ModuleBaseActivity : ViewModelActivity<ComponentViewModel>() {

  /**
   * Null until the data store delivers a result; while it is null, component falls back to the
   * intent extra.
   */
  private var cachedComponent: JsonObject? = null

  override val viewModel: ComponentViewModel
    get() = ViewModelProviders.of(this).get(ComponentViewModel::class.java)

  protected val module: JsonObject? by lazy {
    intent.getStringExtra("extra_module")?.let { PostUtils.parseJson(it) }
  }

  protected val step: JsonObject? by lazy {
    intent.getStringExtra("extra_step")?.let { PostUtils.parseJson(it) }
  }

  protected val progressId: String? by lazy {
    intent.getStringExtra("extra_progress_id")
  }

  /**
   * Recomputed on every read, so the intent JSON is parsed again each time no result has been
   * cached.
   */
  protected val component: JsonObject?
    get() = cachedComponent ?: intent.getStringExtra("extra_component")?.let { PostUtils.parseJson(it) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Progress is loaded only with a new view model, not again after a configuration change.
    if (lastNonConfigurationInstance == null) {
      viewModel.initialize(this)
      loadProgress()
    }
    viewModel.dataStoreLive.observe(this, Observer {
      if (it != null)
        // A null result leaves the cached component unchanged.
        it.result?.apply(::setComponent)
    })
    viewModel.cacheStoreLive.observe(this, Observer {
      if (it != null)
        it.error?.let { error ->
          supportFragmentManager.showErrorDialog(
              this,
              "submit_error", error
          )
        }
    })
  }

  protected fun setComponent(component: JsonObject?) {
    cachedComponent = component
  }

  /**
   * Returns without saving when module has no id, progressId is null, or component is null.
   */
  protected fun submitProgress(contentItem: JsonElement? = null) {
    val course = PostUtils.getId(module) ?: return
    val progressId = progressId ?: return
    component
        ?.apply {
          viewModel.saveProgress(
              moduleId = course,
              progressId = progressId,
              component = this,
              progress = JsonObject().apply {
                // The saved progress always holds the current time, and it holds a value entry
                // only when contentItem is given.
                PostUtils.setTimestamp(this, System.currentTimeMillis())
                if (contentItem != null) add("value", contentItem)
              }
          )
        }
  }

  protected fun loadProgress() {
    val course = PostUtils.getId(module)
    val stepId = PostUtils.getId(step)
    val componentId = PostUtils.getId(component)
    // All three ids are required; progressId may be null and is passed through as it is.
    if (course != null && stepId != null && componentId != null) {
      viewModel.saveStep(course, stepId, componentId, progressId)
    }
  }
}
