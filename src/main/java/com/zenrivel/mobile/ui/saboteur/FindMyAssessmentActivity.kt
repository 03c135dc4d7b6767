/*
 * Hosts the find-assessment step. It adds FindAssessmentFragment once and passes activity results
 * to EmailCheckViewModel. It closes with RESULT_OK when the view model's state reaches FINISH.
 */
package com.zenrivel.mobile.ui.saboteur

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.zenrivel.mobile.R
import com.zenrivel.mobile.ui.base.ViewModelActivity
import com.zenrivel.mobile.ui.viewmodel.EmailCheckViewModel
import com.zenrivel.mobile.ui.viewmodel.StepState

class FindMyAssessmentActivity : ViewModelActivity<EmailCheckViewModel>() {

    private val toolbar: Toolbar? by lazy { findViewById<Toolbar>(R.id.toolbar) }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results of activities started from this screen go to the view model together with their
        // request code.
        viewModel.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * Each read goes through ViewModelProviders, which returns the same instance for this
     * activity, so state is shared across calls and configuration changes.
     */
    override val viewModel: EmailCheckViewModel
        get() = ViewModelProviders.of(this).get(EmailCheckViewModel::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_find_my_assessment)
        // Closing from the toolbar sets no result, so the caller gets RESULT_CANCELED.
        toolbar?.setNavigationOnClickListener { finish() }
        // The fragment manager restores the fragment after recreation, so checking the tag keeps a
        // second copy from being added.
        if (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, FindAssessmentFragment(), FRAGMENT_TAG)
                .commit()
        }
        viewModel.initialize(this)
        // Only FINISH acts here. Null and all other states are ignored.
        viewModel.getState().observe(this, Observer { state ->
            if (state != null) {
                when (state) {
                    StepState.FINISH -> {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                    else -> {}
                }
            }
        })
    }

    companion object {
        private const val FRAGMENT_TAG = "find_assessment_fragment_tag"
    }
}
