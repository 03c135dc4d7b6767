/*
 * Page shown before the program begins, with a welcome text that names the group program's start
 * day.
 */
package com.zenrivel.mobile.ui.day

import android.content.Context
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zenrivel.mobile.R
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.ui.base.UIFragment
import com.zenrivel.mobile.util.toMonthDay

class ProgramNotStartedFragment : UIFragment() {
    private val descriptionView by ViewHolder<TextView>(R.id.description)
    /**
     * Created in onAttach, which runs before onViewCreated, so it is set when the description is
     * built.
     */
    private var session: UserPreferences? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        session = UserPreferences(context)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The start day is formatted as month and day and inserted into welcome_description, which
        // is then parsed as HTML. A missing start day passes null as the argument, and a missing
        // context sets no text.
        descriptionView?.text = context?.let {
            Html.fromHtml(it.getString(R.string.welcome_description, session?.groupProgramStartDay?.toMonthDay()))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_program_not_started, container, false)
    }
}
