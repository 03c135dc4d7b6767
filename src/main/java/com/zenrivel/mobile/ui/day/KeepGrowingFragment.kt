/*
 * Shows a fragment whose text view renders an HTML string resource with tappable links.
 * onCreateView inflates the layout first, so onViewCreated can then fill the text view, which may
 * be null.
 */
package com.zenrivel.mobile.ui.day

import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zenrivel.mobile.R
import com.zenrivel.mobile.ui.base.UIFragment

class KeepGrowingFragment : BaseDayFragment() {

    private val keepGrowing: TextView? by ViewHolder<TextView>(R.id.keep_growing)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Html.fromHtml turns the resource's markup into styled text with link spans.
        keepGrowing?.text = Html.fromHtml(getString(R.string.keep_growing))
        // Without LinkMovementMethod the link spans would display but would not respond to taps.
        keepGrowing?.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_subscription_required, container, false)
    }
}
