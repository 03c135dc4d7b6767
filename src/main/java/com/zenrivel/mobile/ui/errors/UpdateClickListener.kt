/*
 * Sends the user to this app's store listing. It tries the market URI first; when no activity can
 * handle it, it opens the same listing as a web page. Both activities start through the given
 * fragment.
 */
package com.zenrivel.mobile.ui.errors

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View

internal class UpdateClickListener(
    private val view: View,
    private val fragment: VersionNotSupportedDialogFragment
) :
        View.OnClickListener {
    override fun onClick(v: View) {
        try {
            val ctx = view.context
            val uri = Uri.parse("market://details?id=${ctx.packageName}")
            fragment.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            // No store app installed, fall back to the web page
            val ctx = view.context
            val uri = Uri.parse("https://play.google.com/store/apps/details?id=${ctx.packageName}")
            fragment.startActivity(Intent(Intent.ACTION_VIEW, uri))
        }

    }
}
