/*
 * The activity takes the module and step as JSON strings from its intent, has the StoreViewModel's
 * store fetch the step, and draws the store's state into the error view and the component list.
 * Each component screen is started with COMPONENT_REQUEST. When one returns, summaryPending is set
 * from the step as last loaded and the step is fetched again. The store observer then checks the
 * fresh step once and starts the summary with SUMMARY_REQUEST.
 */
package com.zenrivel.mobile.ui.modules

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.repository.getDescription
import com.zenrivel.mobile.repository.getTitle
import com.zenrivel.mobile.ui.base.ViewModelActivity
import com.zenrivel.mobile.ui.binding.bindError
import com.zenrivel.mobile.ui.viewmodel.StoreViewModel
import com.zenrivel.mobile.ui.widget.PIErrorView

/**
 * Lists one step's components and opens each by its type. Every result reloads the step; when a
 * component's result completes the step, its summary follows, and the summary's return closes this
 * screen.
 */
class ModuleStepActivity : ViewModelActivity<StoreViewModel>() {

    private val toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }
    private val descriptionView by lazy { findViewById<AppCompatTextView>(R.id.description) }
    private val list by lazy { findViewById<RecyclerView>(R.id.list) }
    private val errorView by lazy { findViewById<PIErrorView>(R.id.error_view) }

    /**
     * Null when the extra is missing. loadStep and onComponentClick then do nothing.
     */
    private val moduleItem by lazy {
        intent.getStringExtra("extra_module_item")?.let { PostUtils.parseJson(it) }
    }
    private val stepItem by lazy {
        intent.getStringExtra("extra_step_item")?.let { PostUtils.parseJson(it) }
    }
    /**
     * May be null. It is passed unchanged to fetchStep, to the summary and to every component
     * screen.
     */
    private val progressId by lazy { intent.getStringExtra("extra_progress_id") }

    private val adapter = ModuleComponentAdapter(::onComponentClick)

    /** Set when a component returns while the step is not yet done; the next load may show the summary. */
    private var summaryPending = false

    /**
     * Looked up on each read. ViewModelProviders gives this activity the same instance every time,
     * so it outlives a configuration change.
     */
    override val viewModel: StoreViewModel
        get() = ViewModelProviders.of(this).get(StoreViewModel::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_module_step)

        toolbar?.setNavigationOnClickListener { finish() }
        toolbar?.title = stepItem.getTitle()
        descriptionView?.text = stepItem.getDescription()

        list?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        list?.adapter = adapter

        // After a configuration change this is non-null. The view model already holds the step, so
        // it is not initialized or fetched again, and the observer below gets the value it already
        // holds.
        if (lastNonConfigurationInstance == null) {
            viewModel.initialize(this)
            loadStep()
        }
        errorView?.setRetryCallback { loadStep() }

        viewModel.store.observe(this, Observer {
            bindError(errorView, it)
            // The spinner shows only when there is no result yet. A reload that still holds the
            // earlier step keeps its components listed.
            adapter.isLoading = it.isLoading && it.result == null
            adapter.items = PostUtils.getComponents(it.result)
            val step = it.result
            // Waits until loading has finished, so the check uses the refetched step and not the
            // stale one held during the load. The flag is cleared whether or not the step is done,
            // so each component return leads to at most one summary check.
            if (!it.isLoading && step != null && summaryPending) {
                summaryPending = false
                val module = moduleItem
                if (PostUtils.isDone(step) && module != null) {
                    startModuleStepSummary(module, step, progressId, SUMMARY_REQUEST)
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The summary's return closes the screen whatever its resultCode is. Any other request
        // code counts as a component's return.
        if (requestCode == SUMMARY_REQUEST) {
            finish()
        } else {
            // Read before the reload, from the step as last loaded. If that step was already done,
            // the flag stays false and no second summary opens. If it was not done and the refetch
            // reports done, the summary starts.
            summaryPending = !PostUtils.isDone(viewModel.store.value?.result)
            loadStep()
        }
    }

    private fun loadStep() {
        val moduleId = PostUtils.getId(moduleItem)
        val stepId = PostUtils.getId(stepItem)
        // If either id is missing, nothing is fetched and the screen stays as it is.
        if (moduleId != null && stepId != null) {
            viewModel.store.fetchStep(moduleId, stepId, progressId)
        }
    }

    private fun onComponentClick(component: JsonObject) {
        val module = moduleItem ?: return
        val step = stepItem ?: return
        // Types not listed here are ignored, so clicking such a component does nothing.
        when (PostUtils.getType(component)) {
            "text_input" -> startModuleReflectionActivity(module, step, component, progressId, COMPONENT_REQUEST)
            "progress_review" -> startModuleWorksheetActivity(module, step, component, progressId, COMPONENT_REQUEST)
            "grouped_multiselect" -> startGroupedMultiselect(module, step, component, progressId, COMPONENT_REQUEST)
            "text" -> startModuleTextActivity(module, step, component, progressId, COMPONENT_REQUEST)
            "audio" -> startModuleAudioActivity(module, step, component, progressId, COMPONENT_REQUEST)
        }
    }

    companion object {
        private const val COMPONENT_REQUEST = 1
        private const val SUMMARY_REQUEST = 2
    }
}
