/*
 * Fills the saboteur part of a profile screen from a ProfileViewModel2 that is looked up at
 * activity scope, so each obtainViewModel call returns the same instance that other fragments of
 * that activity share. Each observer is tied to viewLifecycleOwner and pushes its value into one
 * widget. The assessmentStatus observer decides which saboteur views show and where the select
 * button leads. The loadState observer swaps the refresh spinner with the refresh button. The
 * saboteur buster card gets its icon and title once per created view, and its level data comes
 * from powerPointsSource.
 */
package com.zenrivel.mobile.ui.profile

import com.zenrivel.mobile.repository.getLevelProgress
import com.zenrivel.mobile.repository.getLevelTitle
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.zenrivel.mobile.R
import com.zenrivel.mobile.calc.AppSettings
import com.zenrivel.mobile.repository.isHighlighted
import com.zenrivel.mobile.ui.base.UIFragment
import com.zenrivel.mobile.ui.buster.showSaboteurBuster
import com.zenrivel.mobile.ui.saboteur.showSaboteursAssessmentResult
import com.zenrivel.mobile.ui.saboteur.startFindMyAssessment
import com.zenrivel.mobile.ui.viewmodel.LoadingState
import com.zenrivel.mobile.ui.viewmodel.ProfileViewModel2
import com.zenrivel.mobile.ui.viewmodel.SaboteurSelectionState
import com.zenrivel.mobile.ui.widget.SaboteurProfileView
import com.zenrivel.mobile.ui.widget.SageView

class SaboteurProfileFragment :
    UIFragment() {

  /**
   * Every view field is nullable and every use goes through a safe call, so a null lookup skips
   * that update instead of throwing.
   */
  private val judgeSaboteurView: SaboteurProfileView? by ViewHolder(R.id.judge_saboteur)

  private val firstSaboteurView: SaboteurProfileView? by ViewHolder(R.id.first_saboteur)

  private val secondSaboteurView: SaboteurProfileView? by ViewHolder(R.id.second_saboteur)

  private val showAssessmentView: View? by ViewHolder(R.id.show_assessment_result)

  private val selectSaboteursLayout: View? by ViewHolder(R.id.select_saboteurs_layout)

  private val refreshResult: View? by ViewHolder(R.id.refresh_result)

  private val selectTopSaboteursAction: View? by ViewHolder(R.id.select_top_saboteurs)

  private val saboteurBusterView: SageView? by ViewHolder(R.id.saboteur_buster)

  private val refreshProgress: View? by ViewHolder(R.id.refresh_progress)

  private val refreshResultLayout: View? by ViewHolder(R.id.refresh_result_layout)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Observing with viewLifecycleOwner drops these observers when the view is destroyed, and
    // onViewCreated registers them again for the next view.
    obtainViewModel()?.judgeLiveData
        ?.observe(viewLifecycleOwner, Observer {
          judgeSaboteurView?.setSaboteur(it)
        })
    obtainViewModel()?.saboteurLiveData
        ?.observe(viewLifecycleOwner, Observer {
          firstSaboteurView?.setSaboteur(it)
        })
    obtainViewModel()?.sageLiveData
        ?.observe(viewLifecycleOwner, Observer {
          secondSaboteurView?.setSaboteur(it)
        })
    // A null state is ignored, so the views keep whatever visibility they last had.
    obtainViewModel()?.assessmentStatus?.observe(viewLifecycleOwner, Observer {
      it?.run {
        when (it) {
          // None of the branches touch judgeSaboteurView, so its visibility stays as the layout
          // sets it in all three states.
          SaboteurSelectionState.SABOTEURS_SELECTED -> {
            firstSaboteurView?.visibility = View.VISIBLE
            secondSaboteurView?.visibility = View.VISIBLE
            showAssessmentView?.visibility = View.VISIBLE
            refreshResultLayout?.visibility = View.VISIBLE
            selectSaboteursLayout?.visibility = View.GONE
            // Listeners are set again each time this state arrives, and each call replaces the
            // previous listener; the click does nothing if the fragment is no longer attached to
            // an activity.
            showAssessmentView?.setOnClickListener {
              (activity ?: return@setOnClickListener).showSaboteursAssessmentResult(5)
            }
            refreshResult?.setOnClickListener {
              // The refresh request goes to the shared view model, and its result comes back
              // through the observers above and through loadState below.
              obtainViewModel()?.refreshData()
            }
          }
          SaboteurSelectionState.SABOTEURS_NOT_SELECTED -> {
            firstSaboteurView?.visibility = View.GONE
            secondSaboteurView?.visibility = View.GONE
            showAssessmentView?.visibility = View.GONE
            refreshResultLayout?.visibility = View.GONE
            selectSaboteursLayout?.visibility = View.VISIBLE
            // The same button leads to different places: here it opens the assessment result, and
            // in the not-found state it starts the find-assessment flow.
            selectTopSaboteursAction?.setOnClickListener {
              (activity ?: return@setOnClickListener).showSaboteursAssessmentResult(5)
            }
          }
          // The layout is the same as in the not-selected state; only the button's destination
          // differs.
          SaboteurSelectionState.SABOTEURS_ASSESSMENT_NOT_FOUND -> {
            firstSaboteurView?.visibility = View.GONE
            secondSaboteurView?.visibility = View.GONE
            showAssessmentView?.visibility = View.GONE
            refreshResultLayout?.visibility = View.GONE
            selectSaboteursLayout?.visibility = View.VISIBLE
            selectTopSaboteursAction?.setOnClickListener {
              (activity ?: return@setOnClickListener).startFindMyAssessment(7)
            }
          }
        }
      }
    })
    saboteurBusterView?.run {
      setIcon(R.drawable.ic_saboteur_buster)
      setTitle(R.string.saboteur_buster)
      setOnClickListener {
        (activity ?: return@setOnClickListener).showSaboteurBuster()
      }
    }
    // Power data is read under the key "saboteur_buster"; with no entry, the card gets a null
    // title, zero progress and no highlight.
    obtainViewModel()?.powerPointsSource?.observe(viewLifecycleOwner, Observer { points ->
      saboteurBusterView?.setLevelTitle(points["saboteur_buster"]?.getLevelTitle())
      saboteurBusterView?.setLevelProgress(points["saboteur_buster"]?.getLevelProgress()?: 0F)
      saboteurBusterView?.setHighlighted(points["saboteur_buster"]?.isHighlighted ?: false)
    })
    // Any state other than LOADING, null included, hides the spinner and shows the refresh button
    // again.
    obtainViewModel()?.loadState?.observe(viewLifecycleOwner, Observer {
      when (it) {
        LoadingState.LOADING -> {
          refreshProgress?.visibility = View.VISIBLE
          refreshResult?.visibility = View.GONE
        }
        else -> {
          refreshProgress?.visibility = View.GONE
          refreshResult?.visibility = View.VISIBLE
        }
      }
    })
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    AppSettings.getInstance(context)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // The inflated view is not attached to the container here because the fragment manager adds it
    // itself.
    return inflater.inflate(R.layout.fragment_profile_saboteurs, container, false)
  }

  /**
   * Returns null when the fragment is not attached, which is why every caller uses a safe call.
   */
  private fun obtainViewModel(): ProfileViewModel2? {
    return activity?.run {
      ViewModelProviders.of(this)[ProfileViewModel2::class.java]
    }
  }
}
