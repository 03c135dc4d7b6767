package com.zenrivel.mobile.ui.saboteur

import com.zenrivel.mobile.repository.getAvoiderScore
import com.zenrivel.mobile.repository.getControllerScore
import com.zenrivel.mobile.repository.getHyperAchieverScore
import com.zenrivel.mobile.repository.getHyperRationalScore
import com.zenrivel.mobile.repository.getHyperVigilantScore
import com.zenrivel.mobile.repository.getPleaserScore
import com.zenrivel.mobile.repository.getRestlessScore
import com.zenrivel.mobile.repository.getSticklerScore
import com.zenrivel.mobile.repository.getVictimScore
import com.zenrivel.mobile.repository.saboteurScores
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.ui.base.UIFragment

/**
 * Asks the user to choose a first and a second top saboteur from the scored list. Next stays
 * disabled until both are chosen.
 */
class SaboteursSelectionFragment : AssessmentStepFragment() {

    private val saboteursLayout by UIFragment.ViewHolder<LinearLayout>(R.id.saboteurs_layout)

    private lateinit var user: UserPreferences
    /**
     * Both choices hold row view ids, which are the R.id saboteur ids, or null when nothing is
     * chosen.
     */
    private var selectedFirstChoiceId: Int? = null
    private var selectedSecondChoiceId: Int? = null

    /**
     * The id becomes the row's view id, and the choice methods use it to find the row.
     */
    data class SaboteurItem(
        @IdRes val id: Int,
        @DrawableRes val icon: Int,
        @StringRes val name: Int,
        val value: Float
    )

    /**
     * Marks the row with this id as the first choice and clears the first-choice mark on every
     * other row.
     */
    private fun selectFirstChoice(@IdRes id: Int) {
        val count = saboteursLayout?.childCount ?: 0
        if (count > 0) {
            for (index in 0..count) {
                val view = saboteursLayout?.getChildAt(index)
                val selected = view != null && view.id == id
                view?.findViewById<View>(R.id.first_choice)?.isSelected = selected
                if (selected) {
                    // A saboteur cannot be both the first and the second choice.
                    view?.findViewById<View>(R.id.second_choice)?.isSelected = false
                    // If this row was the second choice, that choice is cleared, so picking the
                    // same saboteur twice leaves Next disabled.
                    if (view?.id == selectedSecondChoiceId) {
                        selectedSecondChoiceId = null
                    }
                }
            }
            // Set after the loop so the loop above compares against the previous second choice
            // only.
            selectedFirstChoiceId = id
            // Next is enabled only when both choices are set.
            nextView?.isEnabled =
                selectedFirstChoiceId != null && selectedSecondChoiceId != null
        }
    }

    /**
     * Mirrors selectFirstChoice with the roles swapped.
     */
    private fun selectSecondChoice(@IdRes id: Int) {
        val count = saboteursLayout?.childCount ?: 0
        if (count > 0) {
            for (index in 0..count) {
                val view = saboteursLayout?.getChildAt(index)
                val selected = view != null && view.id == id
                view?.findViewById<View>(R.id.second_choice)?.isSelected = selected
                if (selected) {
                    // A saboteur cannot be both the first and the second choice.
                    view?.findViewById<View>(R.id.first_choice)?.isSelected = false
                    // If this row was the first choice, that choice is cleared.
                    if (view?.id == selectedFirstChoiceId) {
                        selectedFirstChoiceId = null
                    }
                }
            }
            selectedSecondChoiceId = id
            nextView?.isEnabled =
                selectedFirstChoiceId != null && selectedSecondChoiceId != null
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        user = UserPreferences(context.applicationContext)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_sabotuers_selection, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val assessment = user.saboteursAssessment.saboteurScores()
        val items = mutableListOf<SaboteurItem>()
        items.add(
            SaboteurItem(
                R.id.avoider,
                R.drawable.ic_saboteur_avoider,
                R.string.avoider,
                assessment.getAvoiderScore() ?: 0f
            )
        )
        items.add(
            SaboteurItem(
                R.id.controller,
                R.drawable.ic_saboteur_controller,
                R.string.controller,
                assessment.getControllerScore() ?: 0f
            )
        )
        items.add(
            SaboteurItem(
                R.id.hyper_achiever,
                R.drawable.ic_saboteur_hyper_achiever,
                R.string.hyper_achiever,
                assessment.getHyperAchieverScore() ?: 0f
            )
        )
        items.add(
            SaboteurItem(
                R.id.restless,
                R.drawable.ic_saboteur_restless,
                R.string.restless,
                assessment.getRestlessScore() ?: 0f
            )
        )
        items.add(
            SaboteurItem(
                R.id.pleaser,
                R.drawable.ic_saboteur_pleaser,
                R.string.pleaser,
                assessment.getPleaserScore() ?: 0f
            )
        )
        items.add(
            SaboteurItem(
                R.id.victim,
                R.drawable.ic_saboteur_victim,
                R.string.victim,
                assessment.getVictimScore() ?: 0f
            )
        )
        items.add(
            SaboteurItem(
                R.id.hyper_rational,
                R.drawable.ic_saboteur_hyper_rational,
                R.string.hyper_rational,
                assessment.getHyperRationalScore() ?: 0f
            )
        )
        items.add(
            SaboteurItem(
                R.id.hyper_vigilant,
                R.drawable.ic_saboteur_hyper_vigilant,
                R.string.hyper_vigilant,
                assessment.getHyperVigilantScore() ?: 0f
            )
        )
        items.add(
            SaboteurItem(
                R.id.stickler,
                R.drawable.ic_saboteur_stickler,
                R.string.stickler,
                assessment.getSticklerScore() ?: 0f
            )
        )

        // Rows are listed by descending score. Ties keep the order in which they were added.
        val sortedItems = items.sortedWith(SaboteurSelectionComparator())
        val inflater = LayoutInflater.from(view.context)
        for (item in sortedItems) {
            saboteursLayout?.let {
                val itemView = inflater.inflate(
                    R.layout.list_item_saboteurs_selection,
                    saboteursLayout,
                    false
                )
                // The row's view id must be the saboteur id, because selection matches rows by
                // view.id.
                itemView.id = item.id
                itemView.findViewById<ImageView?>(R.id.icon)?.setImageResource(item.icon)
                itemView.findViewById<TextView?>(R.id.title)?.setText(item.name)
                itemView.findViewById<View?>(R.id.first_choice)?.setOnClickListener {
                    selectFirstChoice(item.id)
                }
                itemView.findViewById<View?>(R.id.second_choice)?.setOnClickListener {
                    selectSecondChoice(item.id)
                }
                it.addView(itemView)
            }
        }

        // Nothing is selected when the view is first built, so Next starts disabled.
        nextView?.isEnabled = false
    }

    override fun onActionClicked() {
        // An unset choice is stored as null.
        user.firstTopSaboteur = selectedFirstChoiceId?.choiceName()
        user.secondTopSaboteur = selectedSecondChoiceId?.choiceName()
        // The selection is marked as no longer required before the base class handles the action.
        user.saboteurSelectionRequired = false
        super.onActionClicked()
    }

    // Maps a saboteur view id to the saboteur key that is stored for the user.
    private fun Int.choiceName(): String? {
        // Any id that is not one of the nine saboteur ids maps to null.
        return when (this) {
            R.id.avoider -> "avoider"
            R.id.controller -> "controller"
            R.id.hyper_achiever -> "hyper_achiever"
            R.id.restless -> "restless"
            R.id.pleaser -> "pleaser"
            R.id.victim -> "victim"
            R.id.hyper_rational -> "hyper_rational"
            R.id.hyper_vigilant -> "hyper_vigilant"
            R.id.stickler -> "stickler"
            else -> null
        }
    }

}
