/*
 * Shows a completion screen built entirely from Intent extras. It tints the status bar and
 * background with the passed colour, and shows the power-point line and the rep/charge lines only
 * when their counts are positive. The muscle line is filled in later from RangeViewModel progress
 * updates. The submit button returns RESULT_OK, records the session through the view model
 * according to mode, and finishes. Every extra is read through a getter on each access, so nothing
 * is cached between reads.
 */
package com.zenrivel.mobile.ui.audio

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.zenrivel.mobile.R
import com.zenrivel.mobile.calc.AppSettings
import com.zenrivel.mobile.ui.base.ViewModelActivity
import com.zenrivel.mobile.ui.viewmodel.RangeViewModel
import kotlin.math.roundToInt

class AudioCongratulationActivity : ViewModelActivity<RangeViewModel>() {

    /**
     * Fetched through ViewModelProviders on every access; the provider hands back the same
     * activity-scoped instance, so init, the observer and the submit handler all share one view
     * model.
     */
    override val viewModel: RangeViewModel
        get() = ViewModelProviders.of(this).get(RangeViewModel::class.java)

    private val powerPointsView by lazy {
        findViewById<TextView>(R.id.power_points)
    }

    private val pqRepsView by lazy {
        findViewById<TextView>(R.id.pq_reps)
    }

    private val pqMuscleView by lazy {
        findViewById<TextView>(R.id.pq_muscle)
    }

    private val pqChargeView by lazy {
        findViewById<TextView>(R.id.pq_charge)
    }

    /**
     * A missing extra falls back to 0, which hides the related views and skips logging.
     */
    private val pqReps: Int
        get() = intent?.getIntExtra("extra_pq_reps", 0) ?: 0

    private val powerTarget: String?
        get() = intent?.getStringExtra("extra_power_target")

    private val caughtUpDay: String?
        get() = intent?.getStringExtra("extra_caught_up_day")

    private val coolDownSeconds: Int
        get() = intent.getIntExtra("extra_cool_down_s", 0)

    /**
     * Throws if extra_id is absent, but it is only read inside the submit handler when something
     * is logged, so the screen still opens without it.
     */
    private val id: String
        get() = intent?.getStringExtra("extra_id") ?: throw RuntimeException()

    private val mode: String?
        get() = intent?.getStringExtra("extra_mode")

    private val powerPoints: Int
        get() = intent?.getIntExtra("extra_power_points", 0) ?: 0

    private val chargeCalculator: AppSettings
        get() = AppSettings.getInstance(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_congratulation)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        @Suppress("DEPRECATION")
        window.statusBarColor = ContextCompat.getColor(this, intent.getIntExtra("extra_color", R.color.color_gym_5min))

        findViewById<View>(R.id.congratulation_layout)?.setBackgroundColor(ContextCompat.getColor(this, intent.getIntExtra("extra_color", R.color.color_gym_5min)))
        findViewById<ImageView>(R.id.background)?.setImageResource(intent.getIntExtra("extra_drawable", R.drawable.ic_sitting_audio_background))
        findViewById<View>(R.id.submit)?.setOnClickListener {
            setResult(Activity.RESULT_OK)
            // Only "gym" and "tool" log anything; any other or null mode just returns RESULT_OK
            // and finishes.
            when (mode) {
                "gym" -> {
                    if (pqReps > 0) {
                        viewModel.logSession(id, pqReps, "gym_item")
                    }
                }
                "tool" -> {
                    if (pqReps > 0) {
                        viewModel.logSession(id, pqReps, "power_tool")
                    }
                    // powerPoints only gates the call; the value sent with the event is
                    // coolDownSeconds.
                    if (powerPoints > 0) {
                        viewModel.logEvent(id, "tool", coolDownSeconds)
                    }
                    // The target is updated only when both the caughtUpDay and powerTarget extras
                    // are present.
                    caughtUpDay?.let { day ->
                        powerTarget?.let { target ->
                            viewModel.updateTarget(day, target)
                        }
                    }
                }
            }
            finish()
        }
        val target = powerTarget
        // Both a positive count and a target are required; the getter result is copied into a
        // local so the null check smart-casts.
        if (powerPoints > 0 && target != null) {
            powerPointsView?.visibility = View.VISIBLE
            powerPointsView?.text = formatPowerPoints(powerPoints, target)
        } else {
            powerPointsView?.visibility = View.GONE
        }
        if (pqReps > 0) {
            pqRepsView?.visibility = View.VISIBLE
            pqMuscleView?.visibility = View.VISIBLE
            pqChargeView?.visibility = View.VISIBLE
            pqRepsView?.text = getString(R.string.congrats_pq_reps_format_string, pqReps)
            // Example: 12 reps with a chargePerRep of 0.5 gives 6.0, shown as 6.
            pqChargeView?.text = getString(R.string.congrats_pq_charge_format_string, (pqReps * chargeCalculator.chargePerRep).roundToInt())
            // The muscle line starts empty and hidden; only the progressUpdates observer below can
            // show it.
            pqMuscleView?.text = null
            pqMuscleView?.visibility = View.GONE
        } else {
            pqRepsView?.visibility = View.GONE
            pqMuscleView?.visibility = View.GONE
            pqChargeView?.visibility = View.GONE
        }

        // init receives the rep count before progressUpdates is observed; the observer is bound to
        // this activity's lifecycle.
        viewModel.init(this, pqReps)
        viewModel.progressUpdates.observe(this, object : Observer<Float?> {
            override fun onChanged(t: Float?) {
                // Null or zero progress keeps the muscle line hidden; a value of 2.6 is shown as
                // 3.
                if (t != null && t > 0f) {
                    pqMuscleView?.visibility = View.VISIBLE
                    pqMuscleView?.text = getString(R.string.congrats_pq_muscle_format_string, t.roundToInt())
                } else {
                    pqMuscleView?.visibility = View.GONE
                }
            }
        })
    }

    private fun formatPowerPoints(points: Int, target: String): String {
        // Any unlisted target falls back to the generic power_points plural.
        val stringId = when(target) {
            "empathize" -> R.plurals.empathize_power_points
            "activate" -> R.plurals.activate_power_points
            "explore" -> R.plurals.explore_power_points
            "saboteur_buster" -> R.plurals.saboteur_buster_power_points
            "innovate" -> R.plurals.innovate_power_points
            "navigate" -> R.plurals.navigate_power_points
            else -> R.plurals.power_points
        }
        // points is passed twice, once to pick the plural form and once as the format argument, so
        // 1 selects the singular form and prints 1.
        return resources.getQuantityString(stringId, points, points)
    }
}
