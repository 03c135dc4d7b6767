/*
 * Shows a worksheet's media items in one of two modes, chosen from the launch intent. When both
 * the step and component extras are present, the button reads done and submits an uncompleted
 * component through updateProgress. The screen then closes when progressData delivers a finished
 * result, or shows a dialog on error. Otherwise the button reads save PDF: the current media list
 * goes to exportPdf, and the File emitted on pdfFile is shared through a chooser built from a
 * FileProvider URI. The module and progress ids drive resetProgress, both at first creation and
 * from the error view's retry action.
 */
package com.zenrivel.mobile.ui.modules

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PIResponse
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.repository.id
import com.zenrivel.mobile.repository.getMediaList
import com.zenrivel.mobile.repository.isCompleted
import com.zenrivel.mobile.repository.setDate
import com.zenrivel.mobile.ui.base.ViewModelActivity
import com.zenrivel.mobile.ui.binding.bindError
import com.zenrivel.mobile.ui.binding.setVisibleIfHasData
import com.zenrivel.mobile.ui.errors.showErrorDialog
import com.zenrivel.mobile.ui.viewmodel.WorksheetViewModel
import com.zenrivel.mobile.ui.widget.LoadingActionButton
import com.zenrivel.mobile.ui.widget.PIErrorView
import java.io.File
import java.util.UUID

class ModuleWorksheetActivity : ViewModelActivity<WorksheetViewModel>() {

    /**
     * Parsed lazily from the JSON string extra on first access, and null when the extra is absent;
     * stepExtra and componentExtra below follow the same rule.
     */
    private val moduleExtra by lazy {
        intent.getStringExtra("extra_module")?.let { PostUtils.parseJson(it) }
    }
    private val stepExtra by lazy {
        intent.getStringExtra("extra_step")?.let { PostUtils.parseJson(it) }
    }
    private val componentExtra by lazy {
        intent.getStringExtra("extra_component")?.let { PostUtils.parseJson(it) }
    }
    private val progressId by lazy {
        intent.getStringExtra("extra_progress_id")
    }

    private val module: JsonObject?
        get() = moduleExtra

    private val step: JsonObject?
        get() = stepExtra

    private val component: JsonObject?
        get() = componentExtra

    private val toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }
    private val submitButton by lazy { findViewById<LoadingActionButton>(R.id.submit) }
    private val worksheetList by lazy { findViewById<RecyclerView>(R.id.worksheet) }
    private val errorView by lazy { findViewById<PIErrorView>(R.id.error_view) }

    private val adapter = WorksheetComponentAdapter()

    /**
     * Looked up on every access rather than stored; ViewModelProviders returns the same instance
     * for this activity, so repeated reads share one view model across calls and configuration
     * changes.
     */
    override val viewModel: WorksheetViewModel
        get() = ViewModelProviders.of(this).get(WorksheetViewModel::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_module_worksheet)
        // The reset runs only with a new view model, not after a configuration change. The retry
        // action is set on every creation, only when both the module id and the progress id are present.
        if (lastNonConfigurationInstance == null) {
            viewModel.initialize(this)
        }
        module?.id?.let { moduleId ->
            progressId?.let { progressId ->
                if (lastNonConfigurationInstance == null) {
                    viewModel.resetProgress(moduleId, progressId)
                }
                errorView?.setRetryCallback(Retry(
                        progressId = progressId,
                        moduleId = moduleId,
                        activity = this
                ))
            }
        }
        submitButton?.setLoading(false)
        // The mode is fixed for the activity's life: only when both step and component are
        // non-null does the button submit progress, otherwise it exports a PDF. The same test
        // picks which observer is registered below.
        if (step != null && component != null) {
            submitButton?.setText(R.string.done)
        } else {
            submitButton?.setText(R.string.save_pdf)
        }
        toolbar?.setNavigationOnClickListener { finish() }

        worksheetList?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        worksheetList?.adapter = adapter

        viewModel.componentData.observe(this, object : Observer<PIResponse<out JsonObject>> {
            override fun onChanged(response: PIResponse<out JsonObject>) {
                adapter.isLoading = response.isLoading

                setVisibleIfHasData(submitButton, response)
                bindError(errorView, response)
                adapter.items = response.result.getMediaList()

                // Replaced on each componentData emission so that the PDF branch exports the
                // newest media list.
                submitButton?.setOnClickListener {
                    if (component != null && step != null) {
                        if (!component.isCompleted()) {
                            submitWorksheet()
                        } else {
                            finish()
                        }
                    } else {
                        response.result.getMediaList()?.let {
                            viewModel.exportPdf(this@ModuleWorksheetActivity, it, UUID.randomUUID().toString())
                            // Loading stays on until the pdfFile observer clears it after sharing
                            // or failing; if the media list is null, nothing is exported and the
                            // button is left as it is.
                            submitButton?.setLoading(true)
                        }
                    }
                }
            }
        })

        if (step != null && component != null) {
            viewModel.progressData.observe(this, object : Observer<PIResponse<out JsonObject>> {
                override fun onChanged(data: PIResponse<out JsonObject>) {
                    submitButton.setLoading(data.isLoading)
                    if (!data.isLoading) {
                        data.result?.let {
                            finish()
                        }
                    }

                    // Errors are handled apart from the loading branch above and shown as a dialog
                    // tagged submit_error.
                    data.error?.let {
                        supportFragmentManager.showErrorDialog(
                                this@ModuleWorksheetActivity,
                                "submit_error",
                                it
                        )
                    }
                }
            })
        } else {
            viewModel.pdfFile.observe(this, object : Observer<File> {
                override fun onChanged(file: File) {
                    try {
                        // The authority must match the FileProvider declared for this package.
                        // getUriForFile throws for a file outside the provider's configured paths,
                        // and that ends in the toast below.
                        startActivity(createShareIntent(FileProvider.getUriForFile(this@ModuleWorksheetActivity, "$packageName.fileprovider", file), "application/pdf"))
                    } catch (th: Throwable) {
                        Toast.makeText(this@ModuleWorksheetActivity, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                    }
                    // Runs after both success and failure, ending the loading state set when the
                    // export was requested.
                    submitButton.setLoading(false)
                }
            })
        }
    }

    private fun submitWorksheet() {
        val moduleId = module.id
        val progressId = this.progressId
        val component = this.component
        // If either id or the component is missing, no request is made, so progressData does not
        // change and the screen stays open.
        if (moduleId != null && progressId != null && component != null) {
            val answer = JsonObject()
            // The answer carries only the current time in milliseconds, set through setDate.
            answer.setDate(System.currentTimeMillis())
            viewModel.updateProgress(moduleId, progressId, component, answer)
        }
    }

    // Retry action for the error view
    private class Retry(
            private val progressId: String,
            private val moduleId: String,
            private val activity: ModuleWorksheetActivity
    ) : () -> Unit {

        /**
         * Holds the activity strongly and reads its viewModel when the retry runs, so the reset
         * goes to the view model current at that moment.
         */
        override operator fun invoke() {
            activity.viewModel.resetProgress(moduleId, progressId)
        }
    }

    private class ShareIntentFactory(
            private val uri: Uri,
            private val type: String
    ) {
        fun create(targetAction: String): Intent {
            return Intent().apply {
                this.action = targetAction
                // Assigning flags replaces any others, leaving only the read grant the receiving
                // app needs to open the content URI.
                this.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                this.setDataAndType(uri, type)
            }
        }
    }

    // Chooser that views the file and also offers every app able to receive it as a share
    private fun createShareIntent(uri: Uri, type: String): Intent {
        val viewIntentFactory = ShareIntentFactory(uri, type)
        // The chooser's main target is the view intent; send targets are added below as extra
        // entries.
        val shareIntent = Intent.createChooser(viewIntentFactory.create(Intent.ACTION_VIEW), getString(R.string.share))
        val initialIntents = mutableListOf<Intent>()
        val sendIntent = viewIntentFactory.create(Intent.ACTION_SEND)
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri)
        // Each activity that accepts the send intent gets its own copy pinned to its package. With
        // two matching apps, initialIntents holds two intents that differ only in package.
        packageManager.queryIntentActivities(sendIntent, 0).forEach {
            Intent(sendIntent).apply {
                setPackage(it.activityInfo.packageName)
                initialIntents.add(this)
            }
        }
        shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toTypedArray<Parcelable>())
        return shareIntent
    }
}
