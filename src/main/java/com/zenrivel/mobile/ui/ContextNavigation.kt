/*
 * Launches PrivacyPolicyActivity with an action string that the activity reads to pick its toolbar
 * title and bundled page.
 */
package com.zenrivel.mobile.ui

import android.content.Context
import android.content.Intent

fun Context.showPrivacyPolicy() {
    startActivity(Intent(this, PrivacyPolicyActivity::class.java).apply {
        action = "privacy_policy_action"
    })
}

fun Context.showTermsAndConditions() {
    startActivity(Intent(this, PrivacyPolicyActivity::class.java).apply {
        action = "terms_and_conditions_action"
    })
}
