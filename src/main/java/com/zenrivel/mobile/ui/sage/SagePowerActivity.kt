/*
 * Hosts SageFragment for one power and runs the level-up flow through SageLevelUpViewModel. On
 * first creation it passes the key and caught-up day extras to a new fragment; after recreation
 * the fragment manager restores the existing one. It opens the view model with the key, and when
 * sageLevelUp emits a non-null value it tries to start the level-up screen with request code 90.
 * If that does not start, a cancelled result for 90 is sent through onActivityResult, so the view
 * model receives it the same way as a returned one. On every post-resume the key's flag is set to
 * false.
 */
package com.zenrivel.mobile.ui.sage

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.zenrivel.mobile.R
import com.zenrivel.mobile.ui.base.ViewModelActivity
import com.zenrivel.mobile.ui.level.startLevelUp
import com.zenrivel.mobile.ui.viewmodel.SageLevelUpViewModel

class SagePowerActivity : ViewModelActivity<SageLevelUpViewModel>() {

    private val toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }

    /**
     * Each access asks ViewModelProviders, which returns the same activity-scoped instance the
     * fragment observes.
     */
    override val viewModel: SageLevelUpViewModel
        get() = ViewModelProviders.of(this).get(SageLevelUpViewModel::class.java)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result reaches the view model, including the cancelled one sent below.
        viewModel.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sage)

        // Skipped after recreation; otherwise a second fragment would be added on top of the
        // restored one.
        if (savedInstanceState == null) {
            val transaction = supportFragmentManager.beginTransaction()
            val albumFragment = newInstance(
                sageKey = intent.getStringExtra("extra_sage_key"),
                caughtUpDay = intent.getStringExtra("extra_caught_up_day")
            )
            transaction.add(R.id.fragment_container, albumFragment, "fragment_tag")
            transaction.commit()
        }

        toolbar?.let {
            it.setNavigationOnClickListener { finish() }

            // An unknown or missing key leaves the title null.
            it.title =
                powerTitleRes(intent?.extras?.getString("extra_sage_key"))?.let { getString(it) }
        }

        // A missing key opens the view model with an empty string.
        viewModel.open(this, intent?.extras?.getString("extra_sage_key") ?: "")
        viewModel.sageLevelUp.observe(this, Observer {
            if (it != null) {
                // When startLevelUp returns false, the screen is not shown, so a cancel for
                // request 90 is sent to the view model.
                if (!startLevelUp(it.level, it.target, 90)) {
                    onActivityResult(90, Activity.RESULT_CANCELED, null)
                }
            }
        })
    }

    override fun onPostResume() {
        super.onPostResume()
        // Runs after every resume, including a return from the audio or level-up screens.
        intent?.extras?.getString("extra_sage_key")?.let {
            viewModel.updateFlag(it, false)
        }
    }

    /**
     * Uses the same mapping as the fragment's getPowerTitleRes, but accepts a null key, which
     * gives null.
     */
    private fun powerTitleRes(powerKey: String?): Int? {
        return when (powerKey) {
            "explore" -> R.string.explore_power
            "empathize" -> R.string.empathize_power
            "navigate" -> R.string.navigate_power
            "innovate" -> R.string.innovate_power
            "activate" -> R.string.activate_power
            else -> null
        }
    }
}
