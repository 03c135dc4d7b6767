/*
 * Shows one module's details and its list of steps, built from a JSON string passed in the
 * launching intent under "extra_item". The first item read from that JSON supplies the toolbar
 * title, category, duration and description, and the second supplies the module title. The ids of
 * both items drive every repository load. Loads start on creation, on swipe-to-refresh, on error
 * retry and whenever a launched activity returns. Every result comes through one observer that
 * updates the refresh state, the error view and the step adapter, and tapping a step opens it
 * through startModuleStep.
 */
package com.zenrivel.mobile.ui.modules

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PIResponse
import com.zenrivel.mobile.repository.getCategory
import com.zenrivel.mobile.repository.getDescription
import com.zenrivel.mobile.repository.getDurationMinutes
import com.zenrivel.mobile.repository.getFirstItem
import com.zenrivel.mobile.repository.id
import com.zenrivel.mobile.repository.getSecondItem
import com.zenrivel.mobile.repository.getSteps
import com.zenrivel.mobile.repository.getTitle
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.base.ViewModelActivity
import com.zenrivel.mobile.ui.binding.bindError
import com.zenrivel.mobile.ui.binding.setRefreshState
import com.zenrivel.mobile.ui.viewmodel.ModuleViewModel
import com.zenrivel.mobile.ui.widget.PIErrorView

class ModuleActivity : ViewModelActivity<ModuleViewModel>() {

    private val toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }
    private val titleView by lazy { findViewById<AppCompatTextView>(R.id.title) }
    private val statusView by lazy { findViewById<AppCompatTextView>(R.id.status) }
    private val descriptionView by lazy { findViewById<AppCompatTextView>(R.id.description) }
    private val stepsList by lazy { findViewById<RecyclerView>(R.id.stepsList) }
    private val swipeRefresh by lazy { findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh) }
    private val errorView by lazy { findViewById<PIErrorView>(R.id.error_view) }

    /**
     * Parsed once, on first access; it is null when the intent has no such extra, and the two item
     * lookups below are called on that nullable value.
     */
    private val extraItem by lazy {
        intent.getStringExtra("extra_item")?.let { PostUtils.parseJson(it) }
    }
    private val firstItem by lazy { extraItem.getFirstItem() }
    private val secondItem by lazy { extraItem.getSecondItem() }

    private val stepsAdapter = ModuleStepListAdapter(::onStepClick)

    /**
     * Fetches the module again after any launched activity returns, whatever the request or result
     * code, so the steps are reloaded when a started step screen comes back; nothing happens
     * unless both ids are present.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val order = firstItem.id
        val moduleId = secondItem.id
        if (order != null && moduleId != null) {
            viewModel.repository.loadModule(order, moduleId)
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_module)

        toolbar?.run {
            setNavigationOnClickListener { finish() }
            title = firstItem.getTitle()
        }

        titleView?.text = "${firstItem.getCategory()}: ${secondItem.getTitle()}"
        // Falls back to 0 minutes when the first item has no duration.
        statusView?.text = getString(R.string.module_duration, firstItem.getDurationMinutes() ?: 0)
        descriptionView?.text = firstItem.getDescription()

        val order = firstItem.id
        val moduleId = secondItem.id

        // The ViewModel outlives configuration changes, so it is initialized only when it is new: on
        // first creation and after the process was gone. A configuration change keeps its state.
        if(lastNonConfigurationInstance == null) {
            viewModel.initialize(this)
        }

        // Without both ids no load starts, and the error view gets no retry callback.
        if (order != null && moduleId != null) {
            viewModel.repository.loadModule(order, moduleId)
            errorView?.setRetryCallback {
                viewModel.repository.loadModule(order, moduleId)
            }
        }

        swipeRefresh?.setColorSchemeColors(getColor(R.color.colorPrimary))
        swipeRefresh.setOnRefreshListener {
            if (order != null && moduleId != null) {
                viewModel.repository.loadModule(order, moduleId)
            }
        }

        stepsList?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        stepsList?.adapter = stepsAdapter
        viewModel.repository.observe(this, Observer<PIResponse<out JsonObject>> {
            setRefreshState(swipeRefresh, it)
            bindError(errorView, it)
            // The list stays visible while loading so the loading rows can show; it hides only
            // when loading has ended with no result, as after an error.
            stepsList?.isVisible = it.isLoading || it.result != null
            // Loading rows show only when nothing has arrived yet; a loading response that still
            // carries a result keeps its steps on screen instead.
            stepsAdapter.isLoading = it.isLoading && it.result == null
            stepsAdapter.items = it.result.getFirstItem().getSteps()
            stepsAdapter.selectedComponent = it.result.getSecondItem()
        })

    }

    /**
     * Does nothing when the first item is null; otherwise it passes that item, the tapped step and
     * the second item's id and title on to startModuleStep.
     */
    private fun onStepClick(item: JsonObject) {
        firstItem?.let { order ->
            startModuleStep(order, item, secondItem.id, secondItem.getTitle(), 3)
        }
    }

    /**
     * Looked up on each access; ViewModelProviders returns the same instance for this activity
     * across configuration changes.
     */
    override val viewModel: ModuleViewModel
        get() = ViewModelProviders.of(this).get(ModuleViewModel::class.java)
}
