/*
 * Shows a fixed verification-error screen from its layout. renderState does nothing, so changes in
 * registration state never change this step's view.
 */
package com.zenrivel.mobile.ui.registration

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zenrivel.mobile.R
import com.zenrivel.mobile.ui.viewmodel.RegistrationState

class VerificationErrorFragment : RegistrationStepFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_verification_error, container, false)
    }

    override fun renderState(state: RegistrationState) {}
}
