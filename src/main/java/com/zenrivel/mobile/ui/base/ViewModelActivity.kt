/*
 * Base activity that reacts to two view-model signals that subclasses share. screenState closes
 * the task, and for LOGIN it also reopens the welcome screen, while a true versionBlocked shows a
 * blocking dialog. Subclasses supply the view model.
 */
package com.zenrivel.mobile.ui.base

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.zenrivel.mobile.ui.binding.showDialog
import com.zenrivel.mobile.ui.errors.VersionNotSupportedDialogFragment
import com.zenrivel.mobile.ui.viewmodel.BaseViewModel
import com.zenrivel.mobile.ui.viewmodel.RegistrationAction
import com.zenrivel.mobile.ui.welcome.WelcomeActivity

abstract class ViewModelActivity<T : BaseViewModel> : AppCompatActivity() {

    protected abstract val viewModel: T

    /**
     * Observing in onPostCreate means the subclass onCreate has already run, including any
     * view-model setup it does there.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        viewModel.screenState.observe(this, Observer { action ->
            when (action) {
                RegistrationAction.LOGIN -> {
                    finishAndRemoveTask()
                    // NEW_TASK together with CLEAR_TASK starts the welcome screen as the only
                    // activity in a fresh task, after this task has been removed.
                    startActivity(Intent(this, WelcomeActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                }
                RegistrationAction.CLOSE -> {
                    finishAndRemoveTask()
                }
                else -> {/* do nothing */}
            }
        })

        viewModel.versionBlocked.observe(this, Observer { notSupported ->
            if (notSupported == true) {
                supportFragmentManager.showDialog(VersionNotSupportedDialogFragment(), "version_not_supported_tag")
            }
        })
    }
}
