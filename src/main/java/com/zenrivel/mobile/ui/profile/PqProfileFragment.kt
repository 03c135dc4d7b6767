/*
 * Shows a three-section progress page (charge, reps, muscle) whose values come from LiveData on a
 * view model scoped to the hosting activity. onAttach loads AppSettings, which the observers use
 * for the daily reps target and for muscle titles and thresholds. onViewCreated routes taps on
 * each progress view to onPQSectionClick. That method shows only the tapped section's description
 * and moves the page indicator under that section's third of the screen. The observers are tied to
 * the view lifecycle, so they stop when the view is destroyed.
 */
package com.zenrivel.mobile.ui.profile

import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zenrivel.mobile.R
import com.zenrivel.mobile.calc.AppSettings
import com.zenrivel.mobile.ui.base.UIFragment
import com.zenrivel.mobile.ui.viewmodel.ProfileViewModel2
import com.zenrivel.mobile.ui.widget.PQChargeProgressView
import com.zenrivel.mobile.ui.widget.PQMuscleGraphView
import com.zenrivel.mobile.ui.widget.PQMuscleProgressView
import com.zenrivel.mobile.ui.widget.PQRepsProgressView

class PqProfileFragment : UIFragment() {

    private val pageIndicatorView: View? by ViewHolder(R.id.page_indicator)
    private val pqChargeDescriptionView: TextView? by ViewHolder(R.id.pg_charge_description)
    private val pqRepsDescriptionView: TextView? by ViewHolder(R.id.pg_reps_description)
    private val pqMuscleContainer: View? by ViewHolder(R.id.pq_muscle_container)
    private val pqMuscleGraphView: PQMuscleGraphView? by ViewHolder(R.id.pg_muscle_graph)

    /**
     * Looked up on every access through the hosting activity's ViewModelProvider, so every
     * fragment of that activity gets the same instance. It is null while the fragment has no
     * activity.
     */
    private val viewModel: ProfileViewModel2?
        get() = activity?.let {
            ViewModelProvider(it)
                    .get(ProfileViewModel2::class.java)
        }

    /**
     * Returns 0 when there is no activity or display, because the Point starts at (0, 0).
     */
    private val computeScreenWidth: Int
        get() {
            val point = Point()
            activity?.windowManager?.defaultDisplay?.getSize(point)
            return point.x
        }

    /**
     * Both lazy values are first read in onPQSectionClick and then cached, so a 0 read while
     * detached stays for the fragment's lifetime.
     */
    private val screenWidth: Int by lazy { computeScreenWidth }
    private val pageIndicatorSize: Int by lazy { computeIndicatorSize }

    private val pqChargeProgressView: PQChargeProgressView? by ViewHolder(R.id.pq_charge)
    private val pqRepsProgressView: PQRepsProgressView? by ViewHolder(R.id.pq_reps)
    private val pqMuscleProgressView: PQMuscleProgressView? by ViewHolder(R.id.pq_muscle)
    private val computeIndicatorSize: Int
        get() {
            return activity?.resources?.getDimensionPixelSize(R.dimen.pq_status_page_indicator_size) ?: 0
        }
    private var profileSettings: AppSettings? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        pqChargeProgressView?.setOnClickListener(::onPQSectionClick)
        pqRepsProgressView?.setOnClickListener(::onPQSectionClick)
        pqMuscleProgressView?.setOnClickListener(::onPQSectionClick)

        pqChargeProgressView?.let {
            onPQSectionClick(it)
        }

        // The reps target falls back to 36 when no settings are loaded, and null reps show as 0.
        viewModel?.pqLogSource?.observe(viewLifecycleOwner, Observer {
            pqRepsProgressView?.maxReps = profileSettings?.targetRepsPerDay ?: 36
            pqRepsProgressView?.reps = it ?: 0
        })
        viewModel?.pqSummarySource?.observe(viewLifecycleOwner, Observer {
            // The summary value is truncated to Int for the charge view, and null shows 0.
            pqChargeProgressView?.charge = it?.toInt() ?: 0
        })
        viewModel?.pqHistorySource?.observe(viewLifecycleOwner, Observer {
            // A missing history value counts as 0. That value, as an Int, picks the muscle title
            // and threshold, and the max falls back to 100 when there are no settings.
            val paramData = it?.value ?: 0f
            pqMuscleProgressView?.progress = paramData

            pqMuscleProgressView?.level = profileSettings?.getTitleForMuscle(paramData.toInt())
            pqMuscleProgressView?.max = profileSettings?.getMuscleThreshold(paramData.toInt())?.toFloat() ?: 100f
        })
        viewModel?.goalsSource?.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                // Only non-null goals update the text, with the value divided by 60 filling the
                // format; for example, 300 gives 5.
                val unset = (it / 60)
                pqChargeDescriptionView?.text = getString(R.string.pq_charge_profile_content_description, unset)
            }
        })
        viewModel?.ratingSource?.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                pqRepsDescriptionView?.text = getString(R.string.pq_reps_profile_content_description, it)
            }
        })
        // Each emission replots the recommended reps and makes the graph visible.
        viewModel?.sageSource?.observe(viewLifecycleOwner, Observer {
            pqMuscleGraphView?.setRecommendedPQRepsPlot(it)
            pqMuscleGraphView?.visibility = View.VISIBLE
        })
        // Runs after the charge selection above, so the charge section is the one shown once the
        // view is created.
        pqChargeProgressView?.let { onPQSectionClick(it) }
    }

    /**
     * Settings are loaded here because onAttach runs before onViewCreated, where the observers
     * read them.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        profileSettings = AppSettings.getInstance(context)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
                R.layout.fragment_profile_pq,
                container, false)
    }

    /**
     * Ids other than the three sections do nothing. Each branch centres the indicator at 1/6, 1/2
     * or 5/6 of the screen width and raises it by half its size. For example, a width of 1080 and
     * a size of 40 give an x of 160, 520 or 880 and a y of -20.
     */
    private fun onPQSectionClick(view: View) = when (view.id) {
        R.id.pq_charge -> {
            pqChargeDescriptionView?.visibility = View.VISIBLE
            pqRepsDescriptionView?.visibility = View.GONE
            pqMuscleContainer?.visibility = View.GONE

            pageIndicatorView?.translationX = screenWidth / 6f - pageIndicatorSize / 2
            pageIndicatorView?.translationY = -pageIndicatorSize / 2f
        }

        R.id.pq_reps -> {
            pqChargeDescriptionView?.visibility = View.GONE
            pqRepsDescriptionView?.visibility = View.VISIBLE
            pqMuscleContainer?.visibility = View.GONE

            pageIndicatorView?.translationX = screenWidth / 2.0f - pageIndicatorSize / 2
            pageIndicatorView?.translationY = -pageIndicatorSize / 2f
        }

        R.id.pq_muscle -> {
            pqChargeDescriptionView?.visibility = View.GONE
            pqRepsDescriptionView?.visibility = View.GONE
            pqMuscleContainer?.visibility = View.VISIBLE

            pageIndicatorView?.translationX = screenWidth.toFloat() * 5 / 6 - pageIndicatorSize / 2
            pageIndicatorView?.translationY = -pageIndicatorSize / 2f
        }

        else -> {
        }
    }
}
