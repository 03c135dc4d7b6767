/*
 * Shows a vertical list of reflections supplied by the view model's progressSource. onCreate
 * points the toolbar's navigation at finish and initializes the view model with this activity. It
 * then attaches the adapter and copies each emitted result's loading flag, items and error into
 * it.
 */
package com.zenrivel.mobile.ui.reflection

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenrivel.mobile.R
import com.zenrivel.mobile.ui.base.ViewModelActivity
import com.zenrivel.mobile.ui.viewmodel.ReflectionsViewModel

class AllReflectionsActivity : ViewModelActivity<ReflectionsViewModel>() {

    private val toolbar by lazy { findViewById<Toolbar?>(R.id.toolbar) }
    private val reflectionsView by lazy { findViewById<RecyclerView?>(R.id.reflections_view) }
    /**
     * The lambda reaches viewModel only when the adapter invokes it, after the activity exists,
     * and it makes progressSource load again.
     */
    private val adapter = ReflectionAdapter { viewModel.progressSource.load() }

    override val viewModel: ReflectionsViewModel
        get() = ViewModelProviders.of(this).get(ReflectionsViewModel::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_reflections)

        toolbar?.setNavigationOnClickListener { finish() }
        viewModel.initialize(this)

        reflectionsView?.let { view ->
            view.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            view.adapter = adapter
        }
        // Loading is shown before the first emission arrives, so the list does not sit empty.
        adapter.setLoading(true)
        viewModel.progressSource.observe(this, Observer { result ->
            adapter.setLoading(result.isLoading)
            adapter.setItems(result.result)
            adapter.setError(result.error)
        })
    }
}
