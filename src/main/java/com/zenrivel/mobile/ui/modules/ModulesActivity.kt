/*
 * Shows module categories for a signed-in user as a row of filter items above a list of category
 * views, and rebuilds both from the session loader's result each time loading finishes. onCreate
 * sends the user to WelcomeActivity when there is no auth session. Otherwise it wires refresh,
 * retry and the profile menu, then observes the loader and the avatar URL. The selected filter key
 * is kept in the categories layout's tag, which onCategoryClicked writes and each rebuild reads
 * back to restore the filter. A filter item and its module view carry the same key as their tag,
 * so a filter shows only the matching view, or every view for "all".
 */
package com.zenrivel.mobile.ui.modules

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.repository.getMediaList
import com.zenrivel.mobile.ui.base.ViewModelActivity
import com.zenrivel.mobile.ui.binding.bindError
import com.zenrivel.mobile.ui.binding.setRefreshState
import com.zenrivel.mobile.ui.binding.setVisibleIfLoading
import com.zenrivel.mobile.ui.profile.startProfile
import com.zenrivel.mobile.ui.viewmodel.DashboardViewModel
import com.zenrivel.mobile.ui.welcome.WelcomeActivity
import com.zenrivel.mobile.ui.widget.ModuleCategoryView
import com.zenrivel.mobile.ui.widget.PIErrorView

class ModulesActivity : ViewModelActivity<DashboardViewModel>() {

    /**
     * These lazy lookups run on first access, so they must not be read before setContentView; the
     * early-return path in onCreate never reads them.
     */
    private val categoriesLayout by lazy { findViewById<LinearLayout>(R.id.categories) }

    private val modulesListLayout by lazy { findViewById<LinearLayout>(R.id.modules_list) }

    private val loadingView by lazy { findViewById<View>(R.id.loading_view) }

    private val toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }

    private val swipeRefreshLayout by lazy { findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh) }

    private val errorView by lazy { findViewById<PIErrorView>(R.id.error_view) }

    /**
     * Each access asks ViewModelProviders for this activity's DashboardViewModel, which returns
     * the same instance for the activity's lifetime, including across configuration changes.
     */
    override val viewModel: DashboardViewModel
        get() = ViewModelProviders.of(this).get(DashboardViewModel::class.java)

    /**
     * Every activity result is passed to the view model unchanged, whatever the request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        viewModel.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val userPreferences = UserPreferences(this)
        if (!userPreferences.hasAuthSession()) {
            // Setup below is skipped on this finishing activity. The flags
            // start WelcomeActivity in a fresh task.
            finishAndRemoveTask()
            startActivity(
                Intent(this, WelcomeActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
            )
            return
        }
        setContentView(R.layout.activity_modules)

        swipeRefreshLayout?.setColorSchemeColors(getColor(R.color.colorPrimary))
        // Pull-to-refresh and the error view's retry trigger the same fetch, and the loader
        // observer below updates every view afterwards.
        swipeRefreshLayout.setOnRefreshListener { viewModel.getSessionLoader().fetchResult() }

        errorView?.setRetryCallback { viewModel.getSessionLoader().fetchResult() }

        // This runs only with a new view model. After a configuration change, the filter items,
        // including "all", come back only when the observer rebuilds them.
        if (lastNonConfigurationInstance == null) {
            viewModel.initialize(this)
            addCategoryItem(getString(R.string.all_categories), "all")
            // Setting the layout tag to "all" makes the first rebuild reselect the "all" item.
            categoriesLayout?.findViewWithTag<View>("all")?.isSelected = true
            categoriesLayout?.tag = "all"
        }

        toolbar?.run {
            inflateMenu(R.menu.avatar)
            setOnMenuItemClickListener {
                when (it?.itemId) {
                    R.id.profile -> {
                        startProfile()
                        true
                    }
                    else -> false
                }
            }
        }

        // The observer runs for every loader state. The loading, error, refresh and visibility
        // bindings apply each time, but the lists are rebuilt only when a result exists and
        // loading has finished. A loading state that still holds an old result therefore keeps the
        // old lists visible.
        viewModel.getSessionLoader().observe(this) {
            it.apply {
                setVisibleIfLoading(loadingView, this)
                bindError(errorView, this)
                setRefreshState(swipeRefreshLayout, this)
                modulesListLayout?.visibility = if (result != null) View.VISIBLE else View.GONE
            }.result?.takeIf { _ -> !it.isLoading }?.run {
                // Rebuild both lists once loading has finished
                val selectedCategory = categoriesLayout?.tag
                // The tag is cleared because addCategoryItem never sets it; the key captured in
                // selectedCategory is what brings the selection back.
                categoriesLayout?.removeAllViews()
                categoriesLayout?.tag = null
                modulesListLayout?.removeAllViews()

                // "all" is added first so it stays at the start of the row. If the saved key no
                // longer exists after the rebuild, no item is selected and every module view stays
                // visible.
                addCategoryItem(getString(R.string.all_categories), "all")

                // A category whose media list is missing or empty gets neither a filter item nor a
                // view. For example, three categories with one empty give "all" plus two items.
                map { it.asJsonObject }
                    .mapNotNull { it.getMediaList()?.takeIf { v -> v.size() > 0 }?.let { _ -> it } }
                    .forEach {
                        addCategoryItem(PostUtils.categoryTitle(it), PostUtils.categoryKey(it))
                        addModuleCategoryView(it)
                    }

                // Restore the category that was selected before the rebuild
                categoriesLayout?.findViewWithTag<View>(selectedCategory)?.let { view -> onCategoryClicked(view) }
            }
        }

        viewModel.getAvatarUrl().observe(this) { model ->
            fun applyAvatar(drawable: Drawable?) {
                // The icon update is skipped if the toolbar menu has no profile item.
                val item = toolbar?.menu?.findItem(R.id.profile) ?: return
                if (drawable == null) {
                    item.setIcon(R.drawable.ic_avatar)
                } else {
                    item.icon = drawable
                }
            }

            if (model == null) {
                applyAvatar(null)
            } else {
                // A custom target lets the circle-cropped image become a menu icon rather than
                // fill an ImageView. Glide.with(this) ties the request to this activity's
                // lifecycle.
                Glide.with(this).load(model).apply(RequestOptions().circleCrop())
                    .into(object : CustomTarget<Drawable>() {
                        // On clear, the menu drops the avatar drawable and shows the placeholder or default icon.
                        override fun onLoadCleared(placeholder: Drawable?) = applyAvatar(placeholder)
                        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                            applyAvatar(resource)
                        }
                    })
            }
        }

    }

    /**
     * Tags are compared with equals. For example, clicking the item keyed "x" selects only that
     * item and hides every module view whose tag is not "x".
     */
    private fun onCategoryClicked(view: View) {
        categoriesLayout?.tag = view.tag

        categoriesLayout?.forEachChild { child ->
            child.isSelected = view.tag == child.tag
        }

        modulesListLayout?.forEachChild { child ->
            child.visibility =
                if (view.tag == "all")
                    View.VISIBLE
                else
                    if (view.tag == child.tag) View.VISIBLE else View.GONE
        }
    }

    /**
     * The view is inflated without attaching and then added once, so it gets layout params from
     * modulesListLayout. Its tag is the same category key that the matching filter item gets.
     */
    private fun addModuleCategoryView(category: JsonObject) {
        layoutInflater.inflate(R.layout.widget_module_category, modulesListLayout, false).also {
            it as ModuleCategoryView
            it.setCategory(category)
            it.setOnModuleClickListener { module -> startModule(module, 3) }
            it.setOnNewModuleListener { group -> startNewModule(group, 4) }
            it.tag = PostUtils.categoryKey(category)
            modulesListLayout?.addView(it)
        }
    }

    /**
     * The added item is returned, but the callers here ignore it; its click listener hands the
     * clicked view to onCategoryClicked.
     */
    private fun addCategoryItem(title: String, key: String): View {
        return layoutInflater.inflate(
            R.layout.list_item_modules_category,
            categoriesLayout, false
        ).also {
            it as AppCompatTextView
            it.text = title
            it.tag = key
            it.setOnClickListener(this::onCategoryClicked)
            categoriesLayout?.addView(it)
        }
    }

    companion object {
        /**
         * The child count is read once, so the callback walks the children present when the call
         * starts.
         */
        private fun ViewGroup.forEachChild(callback: (View) -> Unit) {
            val size = this.childCount
            for (i in 0 until size) {
                callback(this.getChildAt(i))
            }
        }
    }

}
