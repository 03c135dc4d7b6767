/*
 * Hosts the saboteur buster screen. It adds the fragment on first creation and passes the
 * caught-up day extra through to it. It starts a level-up flow whenever the shared view model
 * emits a level-up state. Every activity result, including a synthetic cancel, is handed back to
 * the view model.
 */
package com.zenrivel.mobile.ui.buster

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.zenrivel.mobile.R
import com.zenrivel.mobile.ui.base.ViewModelActivity
import com.zenrivel.mobile.ui.level.startLevelUp
import com.zenrivel.mobile.ui.viewmodel.LevelUpActivity

class SaboteurBusterActivity : ViewModelActivity<LevelUpActivity>() {

    override val viewModel: LevelUpActivity
        get() = ViewModelProviders.of(this)[LevelUpActivity::class.java]

    private val toolbarLazy = lazy { findViewById<Toolbar>(R.id.toolbar) }

    private val toolbar: Toolbar? by toolbarLazy

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_saboteur_buster)

        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            val fragment = newInstance(intent.getStringExtra("extra_caught_up_day"))
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment, "fragment_tag")
                .commit()
        }

        toolbar?.let { toolbar ->
            toolbar.setNavigationOnClickListener { finish() }
        }

        viewModel.initialize(this)
        viewModel.sageLevelUpState.observe(this, Observer { levelUpState ->
            levelUpState?.run {
                // If the level-up cannot be started, a canceled result under request code 32 is
                // fed to onActivityResult. The view model then handles it the same way as a user
                // cancel.
                if (!startLevelUp(level, target, 32)) {
                    onActivityResult(32, Activity.RESULT_CANCELED, null)
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        viewModel.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onPostResume() {
        super.onPostResume()
        viewModel.saveFlag("saboteur_buster", false)
    }
}
