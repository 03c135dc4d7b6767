package com.zenrivel.mobile.ui.saboteur

import com.zenrivel.mobile.repository.getAvoiderScore
import com.zenrivel.mobile.repository.getControllerScore
import com.zenrivel.mobile.repository.getDescription
import com.zenrivel.mobile.repository.getDetails
import com.zenrivel.mobile.repository.getHyperAchieverScore
import com.zenrivel.mobile.repository.getHyperRationalScore
import com.zenrivel.mobile.repository.getHyperVigilantScore
import com.zenrivel.mobile.repository.getPleaserScore
import com.zenrivel.mobile.repository.getRestlessScore
import com.zenrivel.mobile.repository.getSticklerScore
import com.zenrivel.mobile.repository.getTitle
import com.zenrivel.mobile.repository.getVictimScore
import com.zenrivel.mobile.repository.type
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModelProviders
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.repository.saboteurScore
import com.zenrivel.mobile.repository.saboteurScores
import com.zenrivel.mobile.ui.base.UIFragment
import com.zenrivel.mobile.ui.viewmodel.AssessmentPreviewViewModel
import com.zenrivel.mobile.ui.widget.SaboteursDetailsView
import kotlin.math.roundToInt

/**
 * Shows the nine saboteur icons ordered by score. Selecting one fills the title, description,
 * details and 0–10 score bar from the tracker entry with the matching type.
 */
class SaboteursAssessmentDetailsFragment : AssessmentStepFragment() {
    private lateinit var user: UserPreferences

    private val saboteursLayout by UIFragment.ViewHolder<LinearLayout>(R.id.saboteurs_layout)
    private val detailsView by UIFragment.ViewHolder<SaboteursDetailsView>(R.id.details)
    private val descriptionView by UIFragment.ViewHolder<TextView>(R.id.description)
    private val titleView by UIFragment.ViewHolder<TextView>(R.id.title)
    private val valueView by UIFragment.ViewHolder<TextView>(R.id.value)
    private val progressValueView by UIFragment.ViewHolder<ProgressBar>(R.id.progress_value)
    private val saboteurViewModel get() = activity?.let { ViewModelProviders.of(it).get(AssessmentPreviewViewModel::class.java)}


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Set here so it exists before onViewCreated reads it. Using it before attach throws,
        // because it is lateinit. The application context keeps it from holding the activity.
        user = UserPreferences(context.applicationContext)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        super.onViewCreated(view, savedInstanceState)

        // Missing scores count as 0 and sort last. The sort is stable, so tied scores keep the
        // order listed below.
        val details = user.saboteursAssessment.saboteurScores()
        // Highest score first
        val list = listOf(
            SaboteurItem(R.id.avoider, R.drawable.ic_saboteur_avoider, R.string.avoider, details.getAvoiderScore() ?: 0f),
            SaboteurItem(R.id.controller, R.drawable.ic_saboteur_controller, R.string.controller, details.getControllerScore() ?: 0f),
            SaboteurItem(R.id.hyper_achiever, R.drawable.ic_saboteur_hyper_achiever, R.string.hyper_achiever, details.getHyperAchieverScore() ?: 0f),
            SaboteurItem(R.id.restless, R.drawable.ic_saboteur_restless, R.string.restless, details.getRestlessScore() ?: 0f),
            SaboteurItem(R.id.pleaser, R.drawable.ic_saboteur_pleaser, R.string.pleaser, details.getPleaserScore() ?: 0f),
            SaboteurItem(R.id.victim, R.drawable.ic_saboteur_victim, R.string.victim, details.getVictimScore() ?: 0f),
            SaboteurItem(R.id.hyper_rational, R.drawable.ic_saboteur_hyper_rational, R.string.hyper_rational, details.getHyperRationalScore() ?: 0f),
            SaboteurItem(R.id.hyper_vigilant, R.drawable.ic_saboteur_hyper_vigilant, R.string.hyper_vigilant, details.getHyperVigilantScore() ?: 0f),
            SaboteurItem(R.id.stickler, R.drawable.ic_saboteur_stickler, R.string.stickler, details.getSticklerScore() ?: 0f)
        ).sortedByDescending { it.value }

        val inflater = LayoutInflater.from(view.context)
        for ((index, item) in list.withIndex()) {
            saboteursLayout?.let { layout ->
                inflater.inflate(R.layout.list_item_saboteurs_icon, saboteursLayout, false).run {
                    // Each icon takes its saboteur's id so that findSelectedId and
                    // findSaboteurElement can map the view back to a type. The item layout's root
                    // must be an ImageView, or the cast fails.
                    id = item.id
                    (this as ImageView).apply {
                        setImageResource(item.icon)
                        setOnClickListener {
                            selectSaboteur(item.id)
                        }
                        // Preselects the highest score, the first entry after sorting.
                        isSelected = index == 0
                    }
                    layout.addView(this)
                }
            }
        }
        // Tracker data can arrive after the icons are built. Each update re-renders the current
        // selection. If nothing is selected, id 0 matches no element.
        saboteurViewModel?.tracker?.observe(viewLifecycleOwner) {
            selectSaboteur(findSelectedId())
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_saboteurs_assessment_details, container, false)
    }

    /**
     * Maps an icon id to the type string used in tracker entries. Unknown ids and a missing
     * tracker give null.
     */
    private fun findSaboteurElement(id: Int): JsonObject? {
        val s = when(id) {
            R.id.avoider -> "avoider"
            R.id.controller -> "controller"
            R.id.hyper_achiever -> "hyper_achiever"
            R.id.hyper_rational -> "hyper_rational"
            R.id.hyper_vigilant -> "hyper_vigilant"
            R.id.pleaser -> "pleaser"
            R.id.restless -> "restless"
            R.id.stickler -> "stickler"
            R.id.victim -> "victim"
            else -> null
        } ?: return null

        val element = saboteurViewModel?.tracker?.value?.firstOrNull { element -> element.asJsonObject.type == s }
        return element?.asJsonObject
    }

    private fun findSelectedId(): Int {
        for (i in 0 until (saboteursLayout?.childCount ?: 0)) {
            val view = saboteursLayout?.getChildAt(i)
            if (view?.isSelected == true) return view.id
        }
        return 0
    }

    private fun selectSaboteur(@IdRes id: Int) {
        for (i in 0 until (saboteursLayout?.childCount ?: 0)) {
            val view = saboteursLayout?.getChildAt(i)
            view?.let {
                it.isSelected = id == view.id
            }
        }

        // With no matching element, only the highlight changes and the previous texts stay.
        findSaboteurElement(id)?.let { element ->
            element.getDetails()?.let { detailsView?.setInfo(it) }
            descriptionView?.text = element.getDescription()
            titleView?.text = element.getTitle()
            val type = element.type
            // Rounds to the nearest whole score, for example 6.5 becomes 7. A missing score shows
            // as 0.
            val value = type?.let { t ->
                user.saboteursAssessment?.saboteurScores()?.saboteurScore(t)?.roundToInt()
            } ?: 0
            valueView?.text = value.toString()
            progressValueView?.progress = value
            // Progress is set before max, so a score above 10 is clamped to a full bar. The
            // secondary progress fills the whole track.
            progressValueView?.max = 10
            progressValueView?.secondaryProgress = 10
        }
    }
    private data class SaboteurItem(
        val id: Int,
        @DrawableRes val icon: Int,
        @StringRes val name: Int,
        val value: Float
    )
}
