/*
 * Shows a level-up screen for a level and a target read from intent extras, and records that level
 * in LevelUpPrefs. It then asks LevelUpViewModel to load data, and two LiveData streams drive the
 * rest of the screen. countLive sets the action button's label and icon and decides whether a tap
 * opens a gift destination chosen by target or just closes. nameLive fills the description.
 */
package com.zenrivel.mobile.ui.level

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import com.zenrivel.mobile.R
import com.zenrivel.mobile.calc.AppSettings
import com.zenrivel.mobile.ui.base.ViewModelActivity
import com.zenrivel.mobile.ui.buster.createSaboteurBusterIntent
import com.zenrivel.mobile.ui.main.MainIntents
import com.zenrivel.mobile.ui.profile.getProfileIntent
import com.zenrivel.mobile.ui.sage.getShowSagePowerIntent
import com.zenrivel.mobile.ui.viewmodel.LevelUpViewModel

class LevelUpActivity : ViewModelActivity<LevelUpViewModel>() {

    private val levelView: TextView? by lazy { findViewById<TextView>(R.id.level) }
    private val titleView: TextView? by lazy { findViewById<TextView>(R.id.title) }
    private val descriptionView: TextView? by lazy { findViewById<TextView>(R.id.description) }
    private val actionLabelView: TextView? by lazy { findViewById<TextView>(R.id.action_label) }

    /**
     * Falls back to 1 when the activity has no intent or the extra is absent.
     */
    private fun getLevel(): Int {
        return intent?.getIntExtra("extra_level", 1) ?: 1
    }

    private fun getTarget(): String? {
        return intent?.getStringExtra("extra_target")
    }

    /**
     * Maps target keys to display names; a missing or unknown target gives null, which is still
     * passed as a format argument for the title.
     */
    private fun getTargetTitle(): String? {
        return when (getTarget()) {
            "muscle_level" -> getString(R.string.pq_muscle)
            "navigate" -> getString(R.string.navigate_power)
            "innovate" -> getString(R.string.innovate_power)
            "explore" -> getString(R.string.explore_power)
            "activate" -> getString(R.string.activate_power)
            "empathize" -> getString(R.string.empathize_power)
            "saboteur_buster" -> getString(R.string.saboteur_buster)
            else -> null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_level_up)
        // This flag must be set for the statusBarColor assignment below to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.color_level_up_background)

        findViewById<Toolbar>(R.id.toolbar)?.let {
            it.inflateMenu(R.menu.level_up)
            it.setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem?): Boolean {
                    // Returning true consumes the close click; false leaves other items to other
                    // handlers.
                    return when (item?.itemId) {
                        R.id.close -> {
                            finish()
                            true
                        }
                        else -> false
                    }
                }
            })
        }

        // Shows the stored level plus one, so extra_level 3 is shown as 4.
        levelView?.text = getString(R.string.level_format_string, getLevel() + 1)

        // The level title is looked up for the raw extra value, not the incremented one shown
        // above.
        titleView?.let { titleView ->
            titleView.text = getString(
                R.string.level_up_congratulation_description,
                AppSettings.getInstance(this).getLevelTitle(getLevel()),
                getTargetTitle()
            )
        }

        // This plain close handler applies until countLive emits; the observer then replaces it.
        findViewById<View>(R.id.action)?.setOnClickListener {
            finish()
        }

        // Saving here means a later startLevelUp with the same or a lower level for this target
        // will not reopen the screen.
        getTarget()?.let {
            LevelUpPrefs.getInstance(this).saveLevel(it, getLevel())
        }

        viewModel.load(this, getLevel(), getTarget())

        // A positive count shows the plural gifts label with a gift icon; otherwise the label is
        // OK and passing 0 removes any left drawable.
        viewModel.countLive.observe(this) {
            actionLabelView?.text = if (it > 0)
                resources.getQuantityText(R.plurals.view_gifts, it) else
                getString(R.string.ok)
            actionLabelView?.setCompoundDrawablesWithIntrinsicBounds(
                if (it > 0) R.drawable.ic_pi_gift else 0,
                0, 0, 0
            )
            // The click handler is rebound on every emission so the button always matches the
            // latest count.
            if (it > 0) {
                findViewById<View>(R.id.action)?.setOnClickListener {
                    getTarget()?.let { target ->
                        when (target) {
                            "muscle_level" -> {
                                MainIntents.showGymSection(this)
                            }
                            "saboteur_buster" -> {
                                // startActivities stacks the profile screen under the buster
                                // screen, so Back from the buster lands on the saboteurs tab.
                                startActivities(
                                    arrayOf(
                                        getProfileIntent("tab_saboteurs"),
                                        createSaboteurBusterIntent()
                                    )
                                )
                            }
                            "empathize", "activate", "explore", "innovate", "navigate" -> {
                                // The five power keys share one path; the target string itself is
                                // forwarded to pick the power to show.
                                startActivities(
                                    arrayOf(
                                        getProfileIntent("tab_sage"),
                                        getShowSagePowerIntent(target)
                                    )
                                )
                            }
                            else -> {
                            }
                        }
                    }
                    // The activity finishes after any launch; for an unknown target the tap only
                    // closes it.
                    finish()
                }
            } else {
                findViewById<View>(R.id.action)?.setOnClickListener {
                    finish()
                }
            }
        }

        viewModel.nameLive.observe(this) {
            descriptionView?.text = it
        }
    }

    /**
     * The getter queries ViewModelProviders on each access, which hands back the same
     * activity-scoped instance.
     */
    override val viewModel: LevelUpViewModel
        get() = ViewModelProviders.of(this).get(LevelUpViewModel::class.java)
}
