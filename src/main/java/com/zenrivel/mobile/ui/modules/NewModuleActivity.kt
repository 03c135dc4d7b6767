/*
 * Screen for naming a new module under the first entry of the passed item. A nonblank title is
 * copied into the title view and enables submit, which asks the view model to save the title. When
 * moduleData carries a result, a child describing the new module is added to the item and
 * ModuleActivity opens with request code 4. Returning from that request also closes this screen.
 */
package com.zenrivel.mobile.ui.modules

import com.zenrivel.mobile.repository.getFirstItem
import com.zenrivel.mobile.repository.getTitle
import com.zenrivel.mobile.repository.id
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.base.ViewModelActivity
import com.zenrivel.mobile.ui.viewmodel.ModuleViewModel
import com.zenrivel.mobile.ui.widget.LoadingActionButton

class NewModuleActivity : ViewModelActivity<ModuleViewModel>() {

  private val item: JsonObject? by lazy {
    intent.getStringExtra("extra_item")?.let { PostUtils.parseJson(it) }
  }

  private val titleView by lazy { findViewById<AppCompatTextView>(R.id.title) }

  private val descriptionView by lazy { findViewById<AppCompatTextView>(R.id.description) }

  private val submitButton by lazy { findViewById<LoadingActionButton>(R.id.submit) }

  private val cancelButton by lazy { findViewById<View>(R.id.cancel) }

  private val inputView by lazy { findViewById<AppCompatEditText>(R.id.input) }

  override val viewModel: ModuleViewModel
    get() = ViewModelProviders.of(this).get(ModuleViewModel::class.java)

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    when (requestCode) {
      // Request code 4 matches the startModule call below, so leaving the opened module also
      // closes this screen; other codes go to the superclass.
      4 -> {
        finish()
        return
      }
    }
    super.onActivityResult(requestCode, resultCode, data)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_new_module)
    // Initialize only a new view model; the one from ViewModelProviders is kept across a
    // configuration change.
    if (lastNonConfigurationInstance == null) {
      viewModel.initialize(this)
    }
    descriptionView?.text = item.getFirstItem().getTitle()
    submitButton?.setLoading(false)
    submitButton?.setText(R.string.continue_action)
    cancelButton.setOnClickListener { finish() }
    // Stays disabled until the watcher sees nonblank text.
    submitButton?.isEnabled = false
    inputView.addTextChangedListener(TitleTextWatcher())
    viewModel.moduleData.observe(this, Observer { moduleData ->
      submitButton?.setLoading(moduleData.isLoading)
      if (moduleData.result != null) {
        // The new module is attached to the item, which is then opened
        val parentItem = item?.also { x ->
          JsonObject().apply {
            PostUtils.setId(this, PostUtils.getId(moduleData.result))
            PostUtils.setFlag(this, false)
            PostUtils.setCount(this, 0)
            // The title is read from titleView, which the watcher keeps equal to the typed text or
            // the untitled string.
            PostUtils.setTitle(this, titleView?.text?.toString())
            PostUtils.setModuleId(this, item.getFirstItem().id)
            PostUtils.addChild(x, this)
          }
        }
        startModule(parentItem, 4)
      }
    })
  }

  private inner class TitleTextWatcher : TextWatcher {

    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun afterTextChanged(editable: Editable?) {}

    override fun onTextChanged(c: CharSequence?, start: Int, before: Int, count: Int) {
      // Whitespace-only text, such as three spaces, counts as empty: the title shows untitled and
      // the click listener is removed.
      if (c != null && !c.isBlank()) {
        titleView?.text = c
        submitButton?.isEnabled = true
        // Each edit replaces the listener with one that captures the current c, so a click saves
        // the latest nonblank text; with no first item id nothing is saved.
        submitButton?.setOnClickListener {
          item.getFirstItem().id?.let { viewModel.saveModuleTitle(it, c.toString()) }
        }
      } else {
        titleView?.text = getString(R.string.untitled)
        submitButton?.isEnabled = false
        submitButton.setOnClickListener(null)
      }
    }
  }
}
