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
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.ui.base.UIFragment
import kotlin.math.roundToInt

/**
 * Shows all nine saboteur scores from the stored assessment as rows, highest score first.
 */
class SaboteursPreviewFragment : AssessmentStepFragment() {

    private val saboteursLayout by UIFragment.ViewHolder<LinearLayout>(R.id.saboteurs_layout)

    private lateinit var user: UserPreferences

    /**
     * One row in the preview. The value is the raw score, which is rounded only when it is
     * displayed.
     */
    data class SaboteurItem(
        @DrawableRes val icon: Int,
        @StringRes val name: Int,
        val value: Float
    )

    override fun onAttach(context: Context) {
        super.onAttach(context)
        /**
         * The application context is used so the preferences object does not keep a reference to
         * the host activity.
         */
        user = UserPreferences(context.applicationContext)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_sabteurs_assessment_preview, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Parses the stored assessment again each time the view is created, so the rows always
        // reflect the latest saved value.
        val assessment = user.saboteursAssessment.saboteurScores()
        val items = mutableListOf<SaboteurItem>()
        // A missing score counts as 0. It sorts last and shows as "0" with an empty bar.
        items.add(
            SaboteurItem(
                R.drawable.ic_saboteur_avoider,
                R.string.avoider,
                assessment.getAvoiderScore() ?: 0f
            )
        )
        items.add(
            SaboteurItem(
                R.drawable.ic_saboteur_controller,
                R.string.controller,
                assessment.getControllerScore() ?: 0f
            )
        )
        items.add(
            SaboteurItem(
                R.drawable.ic_saboteur_hyper_achiever,
                R.string.hyper_achiever,
                assessment.getHyperAchieverScore() ?: 0f
            )
        )
        items.add(
            SaboteurItem(
                R.drawable.ic_saboteur_restless,
                R.string.restless,
                assessment.getRestlessScore() ?: 0f
            )
        )
        items.add(
            SaboteurItem(
                R.drawable.ic_saboteur_pleaser,
                R.string.pleaser,
                assessment.getPleaserScore() ?: 0f
            )
        )
        items.add(
            SaboteurItem(
                R.drawable.ic_saboteur_victim,
                R.string.victim,
                assessment.getVictimScore() ?: 0f
            )
        )
        items.add(
            SaboteurItem(
                R.drawable.ic_saboteur_hyper_rational,
                R.string.hyper_rational,
                assessment.getHyperRationalScore() ?: 0f
            )
        )
        items.add(
            SaboteurItem(
                R.drawable.ic_saboteur_hyper_vigilant,
                R.string.hyper_vigilant,
                assessment.getHyperVigilantScore() ?: 0f
            )
        )
        items.add(
            SaboteurItem(
                R.drawable.ic_saboteur_stickler,
                R.string.stickler,
                assessment.getSticklerScore() ?: 0f
            )
        )

        // sortedWith is stable, so saboteurs with equal scores keep the order in which they were
        // added above.
        val sortedItems = items.sortedWith(SaboteurValueComparator())
        val inflater = LayoutInflater.from(view.context)
        for (item in sortedItems) {
            // If the container view is missing, no rows are added.
            saboteursLayout?.let {
                // attachToRoot is false so the row gets the container's layout params, and it is
                // added explicitly below.
                val itemView = inflater.inflate(
                    R.layout.list_item_saboteur_value,
                    saboteursLayout,
                    false
                )
                itemView.findViewById<ImageView?>(R.id.icon)?.setImageResource(item.icon)
                itemView.findViewById<TextView?>(R.id.title)?.setText(item.name)
                // Half values round up. A score of 7.5 shows as "8", and 7.4 shows as "7".
                itemView.findViewById<TextView?>(R.id.value)?.text =
                    item.value.roundToInt().toString()
                // The bar has a scale of 0 to 10. The secondary progress fills the whole track as
                // a background.
                itemView.findViewById<ProgressBar?>(R.id.progress_value)?.run {
                    progress = item.value.roundToInt()
                    // Progress is set before max. A rounded value above 10 is clamped once max
                    // drops to 10.
                    max = 10
                    secondaryProgress = 10
                }
                it.addView(itemView)
            }
        }
    }
}
