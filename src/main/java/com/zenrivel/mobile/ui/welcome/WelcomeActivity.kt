/*
 * Decides where the app starts. Without an auth session it forwards to registration and closes,
 * passing a code taken from the launch URI when that URI matches. With a session it observes the
 * sync ViewModel's state and starts the startup sync once. On completion it schedules background
 * work and opens the main screen; when the app version is not supported it shows a dialog instead.
 */
package com.zenrivel.mobile.ui.welcome

import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.zenrivel.mobile.R
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.ui.binding.showDialog
import com.zenrivel.mobile.ui.errors.VersionNotSupportedDialogFragment
import com.zenrivel.mobile.ui.main.MainIntents
import com.zenrivel.mobile.ui.registration.startRegistration
import com.zenrivel.mobile.ui.viewmodel.SyncViewModel
import com.zenrivel.mobile.ui.viewmodel.UpdateStatus
import com.zenrivel.mobile.util.UriMatcherHolder
import com.zenrivel.mobile.workers.PIWorkManager
import com.zenrivel.mobile.workers.WorkManagerSetup

class WelcomeActivity : AppCompatActivity() {

    private val session by lazy {
        UserPreferences(this)
    }

    private fun getViewModel() = ViewModelProviders.of(this).get(SyncViewModel::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        // Clears translucent status and lets the window draw the system bar backgrounds, so both
        // bars take the primary color.
        window?.let {
            it.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            it.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            it.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
            it.navigationBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }

        if (!session.hasAuthSession()) {
            // Only match result 1 yields a code; no data, any other match, or a missing query
            // parameter leaves code null.
            val code = intent.data?.let {
                when (UriMatcherHolder.uriMatcher.match(it)) {
                    1 -> it.getQueryParameter("code")
                    else -> null
                }
            }
            startRegistration(code)
            finish()
        } else {
            getViewModel().stateLiveData.observe(this, Observer {
                // Only COMPLETED and VERSION_NOT_SUPPORTED act; any other state is ignored.
                when (it) {
                    UpdateStatus.COMPLETED -> {
                        // The session is checked again when the sync completes; if it is gone by
                        // then, registration starts with no code instead of the main screen.
                        if (session.hasAuthSession()) {
                            WorkManagerSetup(this) {
                                PIWorkManager.enqueueStartupWork()
                                PIWorkManager.enqueuePeriodicWork()
                            }
                            MainIntents.startMainActivity(this)
                        } else {
                            startRegistration(null)
                        }
                        finish()
                    }
                    // The activity is not finished here, so the dialog stays on top of it.
                    UpdateStatus.VERSION_NOT_SUPPORTED -> {
                        supportFragmentManager.showDialog(
                            VersionNotSupportedDialogFragment(),
                            "version_not_supported_tag"
                        )
                    }
                    else -> {}
                }
            })

            // The ViewModel survives configuration changes, and LiveData re-delivers its latest
            // state. The sync therefore starts only with a new one.
            if (lastNonConfigurationInstance == null) {
                getViewModel().startStartupSync()
            }
        }
    }
}
