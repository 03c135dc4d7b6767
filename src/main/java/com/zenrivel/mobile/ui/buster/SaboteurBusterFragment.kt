/*
 * Shows the judge and the two top saboteurs with their tools, plus a sage header with a level
 * title and progress. All of it is filled from levelUpData of the LevelUpActivity view model that
 * the fragment shares with its host activity. Views come from ViewHolder delegates, so they are
 * null before the view exists and are looked up again after it is recreated. Observation uses the
 * view-scoped lifecycleOwner, so updates stop once onDestroyView fires. Clicking a tool writes
 * false to the preference named by that tool's key.
 */
package com.zenrivel.mobile.ui.buster

import com.zenrivel.mobile.repository.getLevelProgress
import com.zenrivel.mobile.repository.getLevelTitle
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.repository.firstTopSaboteur
import com.zenrivel.mobile.repository.judge
import com.zenrivel.mobile.repository.saboteurs
import com.zenrivel.mobile.repository.secondTopSaboteur
import com.zenrivel.mobile.repository.toolKey
import com.zenrivel.mobile.repository.tools
import com.zenrivel.mobile.ui.base.UIFragment
import com.zenrivel.mobile.ui.viewmodel.LevelUpActivity
import com.zenrivel.mobile.ui.widget.SaboteurTools
import com.zenrivel.mobile.ui.widget.SageView

class SaboteurBusterFragment : UIFragment() {
    private val judgeToolsHolder = ViewHolder<SaboteurTools>(R.id.judge_saboteur)

    private val judgeTools: SaboteurTools? by judgeToolsHolder

    private val firstTopSaboteurToolsHolder = ViewHolder<SaboteurTools>(R.id.first_top_saboteur)

    private val firstTopSaboteurTools: SaboteurTools? by firstTopSaboteurToolsHolder

    private val secondTopSaboteurToolsHolder = ViewHolder<SaboteurTools>(R.id.second_top_saboteur)

    private val secondTopSaboteurTools: SaboteurTools? by secondTopSaboteurToolsHolder

    private val sageViewHolder = ViewHolder<SageView>(R.id.sage)

    private val sageView: SageView? by sageViewHolder

    /**
     * This is set in onAttach, so it is ready before onViewCreated reads the saboteur title ids
     * from it.
     */
    private lateinit var user: UserPreferences

    override fun onAttach(context: Context) {
        super.onAttach(context)
        user = UserPreferences(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_sabouter_buster, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        sageView?.run {
            setTitle(R.string.saboteur_buster)
            setIcon(R.drawable.ic_saboteur_buster)
        }

        // viewModelOrNull is null when the fragment has no activity, and in that case nothing is
        // observed.
        viewModelOrNull?.levelUpData?.observe(lifecycleOwner, Observer { message ->
            message.saboteurs()?.run {
                judgeTools?.run {
                    title = getString(R.string.judge)
                    populateTools(judge()?.tools(), caughtUpDayValue)
                }

                firstTopSaboteur()?.run {
                    // The title is set only when the preference names a known saboteur; tools are
                    // filled either way.
                    user.firstTopSaboteurResId?.takeIf { it > 0 }?.let { saboteurResId ->
                        firstTopSaboteurTools?.title = getString(saboteurResId)
                    }

                    firstTopSaboteurTools?.populateTools(tools(), caughtUpDayValue)
                }

                secondTopSaboteur()?.run {
                    user.secondTopSaboteurResId?.takeIf { it > 0 }?.let { saboteurResId ->
                        secondTopSaboteurTools?.title = getString(saboteurResId)
                    }

                    secondTopSaboteurTools?.populateTools(tools(), caughtUpDayValue)
                }
            }

            sageView?.run {
                setLevelTitle(message?.getLevelTitle())
                // A missing progress is shown as 0.0f rather than leaving the old value in place.
                setLevelProgress(message?.getLevelProgress() ?: 0.0f)
            }
        })

        judgeTools?.setOnToolClickListener { onClick(it) }

        firstTopSaboteurTools?.setOnToolClickListener { onClick(it) }

        secondTopSaboteurTools?.setOnToolClickListener { onClick(it) }
    }

    /**
     * This reads the arguments set by newInstance and is null when no day was passed.
     */
    private val caughtUpDayValue get() = arguments?.getString("extra_caught_up_day")

    /**
     * The provider is scoped to the activity, so this returns the same instance that the host
     * activity observes.
     */
    private val viewModelOrNull get() = activity?.let { ViewModelProviders.of(it)[LevelUpActivity::class.java] }

    private fun onClick(chatMessage: JsonObject) {
        // The clicked item's tool key names the preference, and the value is saved as false
        // through the shared view model.
        viewModelOrNull?.savePreference(chatMessage.toolKey(), false)
    }
}
