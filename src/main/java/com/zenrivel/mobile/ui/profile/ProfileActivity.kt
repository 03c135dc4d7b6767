/*
 * Shows a user profile screen whose three tabs swap fragments into one container, driven by
 * LiveData streams from a view model scoped to this activity. onCreate inflates the layout,
 * initializes the view model, wires the toolbar and tab listeners, and opens the starting tab
 * named by the "extra_tab" intent extra. Observers then bind user data to lock or unlock the
 * saboteurs and sage tabs, toggle highlight views, launch level-up screens, navigate away on
 * registration actions and show an unsupported-version dialog. Activity results go to the view
 * model.
 */
package com.zenrivel.mobile.ui.profile

import android.app.Activity
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION
import android.os.Bundle
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.gson.JsonObject as ChatMessage
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.avatarUrl
import com.zenrivel.mobile.repository.firstName
import com.zenrivel.mobile.repository.hasSaboteurs
import com.zenrivel.mobile.repository.hasSage
import com.zenrivel.mobile.repository.lastName
import com.zenrivel.mobile.repository.profile
import com.zenrivel.mobile.ui.binding.setAvatar
import com.zenrivel.mobile.ui.binding.showDialog
import com.zenrivel.mobile.ui.errors.VersionNotSupportedDialogFragment
import com.zenrivel.mobile.ui.goal.startGoalWorksheet
import com.zenrivel.mobile.ui.level.startLevelUp
import com.zenrivel.mobile.ui.reflection.showAllReflections
import com.zenrivel.mobile.ui.settings.startSettings
import com.zenrivel.mobile.ui.viewmodel.ProfileViewModel2
import com.zenrivel.mobile.ui.viewmodel.RegistrationAction
import com.zenrivel.mobile.ui.welcome.WelcomeActivity

class ProfileActivity : AppCompatActivity() {
    /**
     * Looked up on every access, but ViewModelProviders returns the same instance for this
     * activity, so all callers share one view model's state.
     */
    private val viewModel: ProfileViewModel2
        get() = ViewModelProviders.of(this).get(ProfileViewModel2::class.java)

    /**
     * Each view getter calls findViewById on every access and yields null when the layout has no
     * such id, so every use goes through a safe call.
     */
    private val goalWorksheetAction: TextView?
        get() = findViewById(R.id.goal_worksheet_action)

    private val pqTab: View?
        get() = findViewById(R.id.pq_tab)

    private val reflectionsAction: TextView?
        get() = findViewById(R.id.reflections_action)

    private val saboteursHighlight: View?
        get() = findViewById(R.id.saboteurs_highlight)

    private val saboteursLock: View?
        get() = findViewById(R.id.saboteurs_lock)

    private val saboteursTab: View?
        get() = findViewById(R.id.saboteurs_tab)

    private val sageHighlight: View?
        get() = findViewById(R.id.sage_highlight)

    private val sageLock: View?
        get() = findViewById(R.id.sage_lock)

    private val sageTab: View?
        get() = findViewById(R.id.sage_tab)

    private val avatar: ImageView?
        get() = findViewById(R.id.avatar)

    private val userName: TextView?
        get() = findViewById(R.id.user_name)

    /**
     * Marks the tab whose id matches view.id as selected and raises it by elevation_2dp, clears
     * selection and elevation on the other two, then replaces the container's fragment. An id
     * matching no tab still commits the transaction, with nothing added.
     */
    private fun onClick(view: View) {
        val elevation = resources.getDimension(R.dimen.elevation_2dp)
        for (tab in arrayOf(pqTab, saboteursTab, sageTab)) {
            tab?.isSelected = tab?.id == view.id
            tab?.elevation = if (tab?.id == view.id) elevation else 0f
        }
        val transaction = supportFragmentManager.beginTransaction()
        when (view.id) {
            R.id.pq_tab -> {
                transaction.replace(R.id.fragment_container, PqProfileFragment(), "pq")
            }
            R.id.saboteurs_tab -> {
                // Opening the saboteurs or sage tab passes false to the view model's matching
                // setter before the fragment is swapped in.
                viewModel.setSaboteursEnabled(false)
                transaction.replace(R.id.fragment_container, SaboteurProfileFragment(), "saboteurs")
            }
            R.id.sage_tab -> {
                viewModel.setSageEnabled(false)
                transaction.replace(R.id.fragment_container, SageListFragment(), "sage")
            }
        }
        transaction.commit()
    }

    /**
     * Missing first or last names become empty strings in the format. Each lock view is visible
     * exactly when its tab is disabled. For example, a profile with saboteurs but no sage enables
     * the saboteurs tab and hides its lock, and disables the sage tab and shows its lock.
     */
    private fun bindUser(user: ChatMessage) {
        userName?.text = getString(R.string.user_name_format_string, user.firstName() ?: "", user.lastName() ?: "")
        user.profile().let { profile ->
            val hasSaboteurs = profile.hasSaboteurs()
            val hasSage = profile.hasSage()
            saboteursTab?.isEnabled = hasSaboteurs
            sageTab?.isEnabled = hasSage
            saboteursLock?.visibility = if (hasSaboteurs) GONE else VISIBLE
            sageLock?.visibility = if (hasSage) GONE else VISIBLE
        }
        avatar?.setAvatar(user.avatarUrl())
    }

    /**
     * Runs for real results and for the cancelled level-up result raised from the levelUpObserver
     * below.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        viewModel.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(instance: Bundle?) {
        super.onCreate(instance)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        setContentView(R.layout.activity_profile)
        // Called after setContentView and before any observer is registered.
        viewModel.initialize(this)
        findViewById<Toolbar>(R.id.toolbar)?.let { toolbar ->
            toolbar.inflateMenu(R.menu.settings)
            toolbar.setNavigationOnClickListener { finish() }
            // Returning true consumes the settings item. Other items return false and are left
            // unhandled.
            toolbar.setOnMenuItemClickListener { item ->
                when (item?.itemId) {
                    R.id.settings -> {
                        startSettings(3)
                        return@setOnMenuItemClickListener true
                    }
                    else -> return@setOnMenuItemClickListener false
                }
            }
        }
        // After these listeners are set, the starting tab is opened directly through onClick. A
        // missing extra falls back to "tab_pq", and an unknown value opens no tab, leaving the
        // container empty.
        pqTab?.setOnClickListener(this::onClick)
        saboteursTab?.setOnClickListener(this::onClick)
        sageTab?.setOnClickListener(this::onClick)
        (when (intent?.getStringExtra("extra_tab") ?: "tab_pq") {
            "tab_pq" -> pqTab
            "tab_saboteurs" -> saboteursTab
            "tab_sage" -> sageTab
            else -> null
        })?.let { tab ->
            onClick(tab)
        }
        // Every emission of the user rebinds name, avatar and tab locks.
        viewModel.userProfileSource.observe(this, Observer { user -> bindUser(user) })
        // The emitted value is ignored. Each emission only triggers a reload of the pq summary.
        viewModel.refreshThrottle.observe(this, Observer { viewModel.pqSummarySource.load() })
        goalWorksheetAction?.setOnClickListener { startGoalWorksheet() }
        reflectionsAction?.setOnClickListener { showAllReflections() }
        // Null states are skipped.
        viewModel.levelUpObserver.observe(this, Observer { state ->
            state?.let {
                // Report a cancelled result when the level-up screen could not be started
                if (!startLevelUp(it.level, it.target, 45)) {
                    // Passing 45, the same request code given to startLevelUp, sends the
                    // cancellation through the same view-model path as a result returned by the
                    // level-up screen.
                    onActivityResult(45, Activity.RESULT_CANCELED, null)
                }
            }
        })
        viewModel.sageSelected.observe(this, Observer { isHighlighted ->
            sageHighlight?.visibility = if (isHighlighted) VISIBLE else GONE
        })
        viewModel.saboteursSelected.observe(this, Observer { isHighlighted ->
            saboteursHighlight?.visibility = if (isHighlighted) VISIBLE else GONE
        })
        viewModel.mainState.observe(this, Observer { action ->
            when (action) {
                // LOGIN removes this task and starts the welcome screen in a fresh, cleared task
                // without animation. CLOSE just finishes, and any other action is ignored.
                RegistrationAction.LOGIN -> {
                    finishAndRemoveTask()
                    startActivity(Intent(this, WelcomeActivity::class.java).addFlags(FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TASK or FLAG_ACTIVITY_NO_ANIMATION))
                }
                RegistrationAction.CLOSE -> { finish() }
                else -> {}
            }
        })
        // The dialog is shown on every true emission. False emissions do nothing.
        viewModel.unsupportedVersionFlag.observe(this, Observer { notSupported ->
            if (notSupported) {
                supportFragmentManager.showDialog(
                        VersionNotSupportedDialogFragment(),
                        "version_not_supported_tag"
                )
            }
        })
    }

    /**
     * Passes false to setProfileEnabled each time the screen returns to the foreground, not only
     * on first launch.
     */
    override fun onResume() {
        super.onResume()
        viewModel.setProfileEnabled(false)
    }
}
