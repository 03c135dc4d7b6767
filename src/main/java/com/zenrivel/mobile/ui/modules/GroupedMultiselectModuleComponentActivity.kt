/*
 * Shows a component's grouped items as one swipeable pager of yes/no cards and submits the
 * accepted ones. When the data store reports a finished load, each header's children are tagged
 * with the header title and flattened into one JsonArray, which backs a fresh ItemsPagerAdapter.
 * Each card's buttons write the choice back into that array, advance the pager, and recompute the
 * submit button from it. Submit sends the selected items to submitProgress, and once the cache
 * store reports a non-null result after loading, the activity finishes.
 */
package com.zenrivel.mobile.ui.modules

import com.zenrivel.mobile.repository.getChildren
import com.zenrivel.mobile.repository.getDescription
import com.zenrivel.mobile.repository.getTitle
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PIResponse
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.binding.bindError
import com.zenrivel.mobile.ui.binding.setVisibleIfHasData
import com.zenrivel.mobile.ui.binding.setVisibleIfLoading
import com.zenrivel.mobile.ui.textView
import com.zenrivel.mobile.ui.titleView
import com.zenrivel.mobile.ui.widget.LoadingActionButton
import com.zenrivel.mobile.ui.widget.PIErrorView
import com.zenrivel.mobile.util.toJsonObjects

class GroupedMultiselectModuleComponentActivity : ModuleBaseActivity() {
    private val toolbar: Toolbar? by lazy { findViewById(R.id.toolbar) }
    private val descriptionView: AppCompatTextView? by lazy { findViewById(R.id.description) }
    private val pager: ViewPager? by lazy { findViewById(R.id.viewPager) }
    private val loadingView: View? by lazy { findViewById(R.id.loading_view) }
    private val contentGroup: View? by lazy { findViewById(R.id.content_group) }
    private val submitButton by lazy { findViewById<LoadingActionButton>(R.id.submit) }
    private val errorView: PIErrorView? by lazy { findViewById(R.id.error_view) }

    /**
     * Replaced by a new adapter on every finished load; while it is null, computeGroupVisibility
     * returns GONE and hasSelectedItems returns false.
     */
    private var adapter: ItemsPagerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_component_grouped_selection)

        toolbar?.let {
            it.setNavigationOnClickListener { finish() }
            it.title = PostUtils.getComponentTitle(component)
        }
        descriptionView?.text = component?.let { it.getDescription() }

        viewModel.dataStoreLive.observe(this, Observer<PIResponse<out JsonObject>> {
            contentGroup?.let { view -> setVisibleIfHasData(view, it) }
            loadingView?.let { view -> setVisibleIfLoading(view, it) }
            errorView?.let { view -> bindError(view, it) }
            if (!it.isLoading) {
                val items = JsonArray()
                // Children keep header order, so two headers with 2 and 3 children give a 5-item
                // array with the first header's children at positions 0 and 1.
                PostUtils.getContentItems(PostUtils.getRoot(it.result))?.map { it.asJsonObject }?.forEach { header ->
                    val children = header.getChildren()
                    children?.map { it.asJsonObject }?.forEach { child ->
                        PostUtils.setParentTitle(child, header.getTitle())
                    }
                    items.addAll(header.getChildren())
                }
                adapter = ItemsPagerAdapter(items)
                pager?.adapter = adapter
                submitButton?.visibility = computeGroupVisibility()
                submitButton?.isEnabled = hasSelectedItems()
            }
        })

        submitButton.setLoading(false)
        submitButton.setText(R.string.submit)
        // Stays disabled until the cache store first reports that it is not loading.
        pager?.isEnabled = false

        viewModel.cacheStoreLive.observe(this, Observer<PIResponse<out JsonObject>> {
            submitButton.setLoading(it.isLoading)
            pager?.isEnabled = !it.isLoading

            // A finished load with a null result leaves the screen open, so the user can submit
            // again.
            if (!it.isLoading && it.result != null) {
                submitButton.visibility = View.GONE
                finish()
            }
        })

        submitButton?.setOnClickListener {
            val items = JsonArray()
            adapter?.items?.map { it.asJsonObject }?.forEach { message ->
                if (PostUtils.isSelected(message) == true) {
                    items.add(PostUtils.toContentItem(message))
                }
            }
            submitProgress(items)
        }

        errorView?.setRetryCallback { loadProgress() }
    }

    // The submit button stays hidden while any item is still unanswered.
    private fun computeGroupVisibility(): Int {
        adapter?.let {
            // For items whose selections are [true, null], selectionLeft is true and the button is
            // GONE; for [true, false], it is VISIBLE.
            val selectionLeft = it.items.toJsonObjects().filter { item ->
                PostUtils.isSelected(item) == null
            }.isNotEmpty()
            return (if (selectionLeft) View.GONE else View.VISIBLE)
        }
        return View.GONE
    }

    private fun hasSelectedItems(): Boolean {
        adapter?.let {
            val items = it.items.toJsonObjects()
            // Unanswered items do not count as declined. So [null, false] gives true, [false,
            // false] gives false, and an empty array gives false because all() is true on no
            // elements.
            return !items.all { item -> PostUtils.isSelected(item) == false }
        }
        return false
    }

    inner class ItemsPagerAdapter(val items: JsonArray) : PagerAdapter() {
        private val inflater = LayoutInflater.from(this@GroupedMultiselectModuleComponentActivity)

        override fun getCount(): Int = items.size()

        /**
         * instantiateItem returns the card view itself as the page key, so identity comparison is
         * enough.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = inflater.inflate(R.layout.selection_card_layout, container, false)
            val item = items[position]
            val message = item.asJsonObject
            view.titleView?.text = message.getTitle()
            view.textView?.text = PostUtils.getText(message)

            val positive = view.findViewById<View>(R.id.positive_fab)
            val negative = view.findViewById<View>(R.id.negative_fab)

            val selected = PostUtils.isSelected(message)
            when (selected) {
                true -> {
                    positive?.isSelected = true
                    negative?.isSelected = false
                }
                false -> {
                    positive?.isSelected = false
                    negative?.isSelected = true
                }
                // Null means the card has not been answered yet, so neither button is shown as
                // selected.
                null -> {
                    positive?.isSelected = false
                    negative?.isSelected = false
                    negative?.isSelected = false
                }
            }

            fun onSelected(accepted: Boolean) {
                positive?.isSelected = accepted
                negative?.isSelected = !accepted

                // Reads the pager's current page, not this card's position. If the pager is null,
                // -1 skips both the advance and the last-card check.
                val currentPosition = pager?.currentItem ?: -1
                // With 5 items, a choice on page 2 moves to page 3, and a choice on page 4 stays
                // put.
                if (currentPosition >= 0 && currentPosition < items.size() - 1) {
                    pager?.setCurrentItem(currentPosition + 1, true)
                }
                // The choice is written into the shared items array, and the submit handler later
                // reads selections from that same array.
                PostUtils.setSelected(message, accepted)

                // On the last card, every item still unanswered counts as declined.
                if (currentPosition == items.size() - 1) {
                    // With selections [true, null, null, false] answered on the last page, both
                    // nulls become false. computeGroupVisibility then finds nothing left and shows
                    // the button.
                    items.map { it.asJsonObject }.forEach { other ->
                        if (PostUtils.isSelected(other) == null) {
                            PostUtils.setSelected(other, false)
                        }
                    }
                }
                submitButton?.visibility = computeGroupVisibility()
                submitButton?.isEnabled = hasSelectedItems()
            }

            positive?.setOnClickListener { onSelected(true) }
            negative?.setOnClickListener { onSelected(false) }

            // The layout is inflated without attaching, so the card is added to the container here
            // before it is returned.
            container.addView(view)
            return view
        }
    }

}
