/*
 * Shows a single text component: the toolbar title and description come from component, and the
 * paragraph items in the list are rebuilt each time viewModel.dataStoreLive emits. That observer
 * also sets the done button's visibility and the error view. It rewires the button so that a
 * completed result closes the screen, while an incomplete one calls submitProgress. A second
 * observer on viewModel.cacheStoreLive mirrors its loading state on the button and closes the
 * activity once a finished response carries a result. Retrying from the error view calls
 * loadProgress.
 */
package com.zenrivel.mobile.ui.modules

import android.os.Bundle
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PIResponse
import com.zenrivel.mobile.repository.getDescription
import com.zenrivel.mobile.repository.getParagraphComponent
import com.zenrivel.mobile.repository.getTitle
import com.zenrivel.mobile.repository.isCompleted
import com.zenrivel.mobile.repository.toItemList
import com.zenrivel.mobile.ui.binding.bindError
import com.zenrivel.mobile.ui.binding.setVisibleIfHasData
import com.zenrivel.mobile.ui.widget.LoadingActionButton
import com.zenrivel.mobile.ui.widget.PIErrorView

class ModuleTextComponentActivity : ModuleBaseActivity() {

    private val toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }
    private val description by lazy { findViewById<AppCompatTextView>(R.id.description) }

    private val submitButton by lazy { findViewById<LoadingActionButton>(R.id.submit) }
    private val list by lazy { findViewById<RecyclerView>(R.id.list) }
    private val errorView by lazy { findViewById<PIErrorView>(R.id.error_view) }

    /**
     * Created with the activity and attached to the list in onCreate; its items and loading flag
     * are replaced wholesale on every dataStoreLive emission.
     */
    private val adapter = ParagraphModuleAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_component_text)

        toolbar?.setNavigationOnClickListener { finish() }
        toolbar?.title = component.getTitle()
        description?.text = component?.getDescription()

        submitButton?.setLoading(false)
        submitButton.setText(R.string.done)

        list?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        list?.adapter = adapter

        viewModel.dataStoreLive.observe(this, object : Observer<PIResponse<out JsonObject>> {
            override fun onChanged(data: PIResponse<out JsonObject>) {
                setVisibleIfHasData(submitButton, data)
                bindError(errorView, data)
                adapter.isLoading = data.isLoading
                adapter.items = data.result.getParagraphComponent().toItemList()

                // The listener is set again on each emission, so a click checks isCompleted
                // against the latest result rather than the first one seen.
                submitButton?.setOnClickListener {
                    if (data.result.isCompleted()) {
                        finish()
                    } else {
                        submitProgress()
                    }
                }
            }
        })

        errorView?.setRetryCallback {
            loadProgress()
        }

        viewModel.cacheStoreLive.observe(this, object : Observer<PIResponse<out JsonObject>> {
            override fun onChanged(data: PIResponse<out JsonObject>) {
                submitButton.setLoading(data.isLoading)
                // Closes only when loading has ended with a non-null result; a finished response
                // with a null result leaves the screen open.
                if (!data.isLoading) {
                    data.result?.let {
                        finish()
                    }
                }
            }
        })
    }
}
