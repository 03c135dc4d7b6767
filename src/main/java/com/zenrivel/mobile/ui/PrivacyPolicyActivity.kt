/*
 * Shows one of two bundled HTML pages in a WebView. The launching intent's action picks the page
 * and also sets the toolbar title, and the toolbar's navigation button closes the screen.
 */
package com.zenrivel.mobile.ui

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.zenrivel.mobile.R

class PrivacyPolicyActivity : AppCompatActivity() {

    /**
     * lazy stores its first result, null included, so these must first be read after
     * setContentView.
     */
    private val toolbar by lazy(ToolbarSupplier())
    private val webView by lazy(WebViewSupplier())

    private inner class ToolbarSupplier : () -> Toolbar? {
        override fun invoke(): Toolbar? = findViewById<Toolbar>(R.id.toolbar)
    }

    private inner class WebViewSupplier : () -> WebView? {
        override fun invoke(): WebView? = findViewById<WebView>(R.id.web_content)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Clearing the translucent status flag and enabling system bar backgrounds lets the window
        // paint the status bar itself.
        window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        setContentView(R.layout.activity_policy)

        toolbar?.apply {
            setNavigationOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    finish()
                }

            })

            // An action other than the two known ones leaves the default title.
            when (intent?.action) {
                "privacy_policy_action" -> toolbar?.setTitle(getString(R.string.privacy_policy))
                "terms_and_conditions_action" -> toolbar?.setTitle(getString(R.string.terms_and_conditions))
            }
        }

        // The same action test picks the bundled asset page, and any other action loads nothing.
        when (intent?.action) {
            "privacy_policy_action" -> webView?.loadUrl("file:///android_asset/PrivacyPolicy.html")
            "terms_and_conditions_action" -> webView?.loadUrl("file:///android_asset/TermsAndConditions.html")
        }
    }
}
