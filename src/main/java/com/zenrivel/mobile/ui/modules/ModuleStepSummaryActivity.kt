/*
 * Shows a completion summary for one step of a module. It parses the module and step from intent
 * extras as JSON, asks the records view model for the step detail, and renders the returned points
 * as rows. One observer drives the content, error and loading views from each response. On every
 * non-null result it rebuilds the points list in a fixed order: a PQ reps row, a saboteur row,
 * then one row per child item of the points message. The fetch and the retry use the same module,
 * step and progress ids, and both run only when both ids resolve.
 */
package com.zenrivel.mobile.ui.modules

import com.zenrivel.mobile.repository.getPoints
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProviders
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.base.ViewModelActivity
import com.zenrivel.mobile.ui.binding.bindError
import com.zenrivel.mobile.ui.binding.setVisibleIfHasData
import com.zenrivel.mobile.ui.binding.setVisibleIfLoading
import com.zenrivel.mobile.ui.dividerView
import com.zenrivel.mobile.ui.iconView
import com.zenrivel.mobile.ui.pointsView
import com.zenrivel.mobile.ui.titleView
import com.zenrivel.mobile.ui.viewmodel.RecordsViewModel
import com.zenrivel.mobile.ui.widget.PIErrorView

class ModuleStepSummaryActivity : ViewModelActivity<RecordsViewModel>() {

    /**
     * Parsed lazily on first access; stays null when the extra is absent.
     */
    private val moduleItem by lazy {
        intent.getStringExtra(EXTRA_MODULE_ITEM)?.let { PostUtils.parseJson(it) }
    }

    private val stepItem by lazy {
        intent.getStringExtra(EXTRA_STEP_ITEM)?.let { PostUtils.parseJson(it) }
    }

    /**
     * May be null; it is passed unchanged to every fetchStepDetail call.
     */
    private val progressId by lazy {
        intent.getStringExtra(EXTRA_PROGRESS_ID)
    }

    /**
     * Each view is looked up once on first use, which must come after setContentView, and is read
     * with safe calls.
     */
    private val descriptionView by lazy {
        findViewById<AppCompatTextView>(R.id.description)
    }

    private val pointsLayout by lazy {
        findViewById<LinearLayout>(R.id.points_layout)
    }

    private val contentGroup by lazy {
        findViewById<View>(R.id.content_group)
    }

    private val loadingView by lazy {
        findViewById<View>(R.id.loading_view)
    }

    private val errorView by lazy {
        findViewById<PIErrorView>(R.id.error_view)
    }

    private val continueButton by lazy {
        findViewById<View>(R.id.continue_action)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_module_step_summary)
        viewModel.initialize(this)

        // If either item or its id is missing, nothing is fetched and no retry callback is set.
        val moduleId = moduleItem?.let { PostUtils.getId(it) }
        val stepId = stepItem?.let { PostUtils.getId(it) }
        // Fetches only with a new view model. After a configuration change, the view model from the
        // same provider still holds its records, and the observer delivers them again.
        if (lastNonConfigurationInstance == null) {
            viewModel.initialize(this)
            if (moduleId != null && stepId != null) {
                viewModel.records.fetchStepDetail(moduleId, stepId, progressId)
            }
        }
        if (moduleId != null && stepId != null) {
            // The retry captures the same ids, so it repeats the initial request exactly.
            errorView?.setRetryCallback { viewModel.records.fetchStepDetail(moduleId, stepId, progressId) }
        }
        // The step title comes from the intent data, not from the fetched response, so the
        // description is shown before any result arrives.
        descriptionView?.text = getString(R.string.summary_step_is_completed, PostUtils.getStepTitle(stepItem))
        // The three visibility bindings run on every emission, even when the result is null.
        viewModel.records.observe(this) { response ->
            contentGroup?.let { setVisibleIfHasData(it, response) }
            errorView?.let { bindError(it, response) }
            loadingView?.let { setVisibleIfLoading(it, response) }
            with(response?.result) {
                // With no result the list is left as it was, so rows from an earlier result stay
                // on screen.
                if (this == null) return@observe
                // Clearing first keeps rows from doubling when the same records are delivered
                // again, for example after a configuration change or a retry.
                pointsLayout?.removeAllViews()
                PostUtils.getPqRepsMessage(this)?.let { pqRepsMessage ->
                    val pointItemView = layoutInflater.inflate(R.layout.list_item_module_point, pointsLayout, false)
                    pointItemView.iconView?.setBackgroundResource(R.drawable.module_pq_reps_background)
                    pointItemView.iconView?.setImageResource(R.drawable.ic_bottom_bar_gym)
                    pointItemView.iconView?.imageTintList = getColorStateList(android.R.color.white)
                    pointItemView.titleView?.text = getString(R.string.pq_reps)
                    // A missing point value is shown as 0.
                    pointItemView.pointsView?.text = getString(R.string.plus_format_string, pqRepsMessage.getPoints() ?: 0)
                    pointsLayout.addView(pointItemView)
                }
                // The saboteur entry is looked up inside the points message rather than on the
                // result itself.
                PostUtils.getSaboteurMessage(PostUtils.getPointsMessage(this))?.let { saboteurMessage ->
                    val pointItemView = layoutInflater.inflate(R.layout.list_item_module_point, pointsLayout, false)
                    pointItemView.iconView?.setImageResource(R.drawable.ic_saboteur)
                    pointItemView.titleView?.text = getString(R.string.saboteur_buster)
                    pointItemView.pointsView?.text = getString(R.string.plus_format_string, saboteurMessage.getPoints() ?: 0)
                    pointsLayout.addView(pointItemView)
                }
                PostUtils.getChildItems(PostUtils.getPointsMessage(this))?.let { mediaList ->
                    val mediaListSize = mediaList.size()
                    // Each element is read as a JSON object. The divider is hidden by index, so
                    // with three items the rows at indices 0 and 1 keep it and index 2 hides it.
                    mediaList.map { it.asJsonObject }.forEachIndexed { index, chatMessage ->
                        val StepIconMapper = object {
                            // Only these five step kinds map to an icon; any other kind, including
                            // null, gives 0.
                            @DrawableRes
                            fun mapToIcon(key: String?): Int = when (key) {
                                "empathize" -> R.drawable.ic_empathize
                                "activate" -> R.drawable.ic_activate
                                "explore" -> R.drawable.ic_explore
                                "innovate" -> R.drawable.ic_innovate
                                "navigate" -> R.drawable.ic_navigate
                                else -> 0
                            }
                        }
                        val StepTitleMapper = object {
                            @StringRes
                            fun mapToTitle(key: String?): Int = when (key) {
                                "empathize" -> R.string.empathize
                                "activate" -> R.string.activate
                                "explore" -> R.string.explore
                                "innovate" -> R.string.innovate
                                "navigate" -> R.string.navigate
                                else -> 0
                            }
                        }
                        val pointItemView = layoutInflater.inflate(R.layout.list_item_module_point, pointsLayout, false)
                        pointItemView.iconView?.setImageResource(StepIconMapper.mapToIcon(PostUtils.getStepKind(chatMessage)))
                        // A title id of 0 means an unknown kind, so the text is set to null
                        // instead of calling getString.
                        pointItemView.titleView?.text = StepTitleMapper.mapToTitle(PostUtils.getStepKind(chatMessage)).takeIf { it > 0 }?.let { getString(it) }
                        pointItemView.pointsView?.text = getString(R.string.plus_format_string, chatMessage.getPoints() ?: 0)
                        // The last step row has no divider
                        pointItemView.dividerView?.visibility = if (index == mediaListSize - 1) View.GONE else View.VISIBLE
                        pointsLayout.addView(pointItemView)
                    }
                }
            }
        }
        // Continue only closes this screen and returns no result.
        continueButton?.setOnClickListener { finish() }
    }

    /**
     * Looked up on each access, but the provider returns the same activity-scoped instance, which
     * survives configuration changes.
     */
    override val viewModel: RecordsViewModel
        get() = ViewModelProviders.of(this).get(RecordsViewModel::class.java)

    /**
     * The keys are private, so only code in this class can refer to them by name.
     */
    companion object {
        private const val EXTRA_MODULE_ITEM = "extra_module_item"
        private const val EXTRA_STEP_ITEM = "extra_step_item"
        private const val EXTRA_PROGRESS_ID = "extra_progress_id"
    }
}
