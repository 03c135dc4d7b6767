/*
 * Page for the saboteurs-selection state, with an orange header and a button that opens the
 * profile on its saboteurs tab.
 */
package com.zenrivel.mobile.ui.day

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zenrivel.mobile.R
import com.zenrivel.mobile.ui.profile.getProfileIntent
import com.zenrivel.mobile.ui.widget.CardHeaderView

class SaboteursLockedFragment : BaseDayFragment() {
    private val actionView by ViewHolder<TextView>(R.id.get_started)
    private val headerView by ViewHolder<CardHeaderView>(R.id.header)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        headerView?.apply {
            setHeaderText(getString(R.string.select_top_saboteurs), ContextCompat.getColor(context, R.color.orange_color))
        }
        actionView?.setOnClickListener {
            activity?.let {
                // Started from the activity with request code 4, so the result goes to the
                // activity's onActivityResult and not to this fragment.
                it.startActivityForResult(it.getProfileIntent("tab_saboteurs"), 4)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_saboteurs_locked, container, false)
    }
}
