/*
 * Base for assessment step screens. The argument flags extra_has_action and extra_has_next decide
 * whether the next view and its icon show and what a click on the view does. Toolbar and next
 * clicks reach the host activity through AssessmentNavigator, which is taken in onAttach.
 */
package com.zenrivel.mobile.ui.saboteur

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.zenrivel.mobile.R
import com.zenrivel.mobile.ui.base.UIFragment

open class AssessmentStepFragment : UIFragment() {

    protected val toolbar: Toolbar? by ViewHolder(R.id.toolbar)
    protected val nextView: View? by ViewHolder(R.id.next)
    private val actionView: TextView? by ViewHolder(R.id.action)
    protected val nextIcon: View? by ViewHolder(R.id.next_icon)
    /**
     * Set in onAttach. Before that it is null, so the navigation methods do nothing.
     */
    private var navigator: AssessmentNavigator? = null

    protected fun getHasActionExtra(): Boolean {
        return arguments?.getBoolean("extra_has_action", false) ?: false
    }

    protected fun getHasNextExtra(): Boolean {
        return arguments?.getBoolean("extra_has_next", false) ?: false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar?.setNavigationOnClickListener { onBackClicked() }
        nextView?.let {
            // The view shows when either flag is set. For example, has_action true and has_next
            // false shows the view without its icon.
            it.visibility = if (getHasActionExtra() || getHasNextExtra()) {
                View.VISIBLE
            } else {
                View.GONE
            }

            it.setOnClickListener {
                // has_next wins when both flags are true, so the click moves forward instead of
                // completing.
                if (getHasNextExtra()) {
                    onNextClicked()
                } else {
                    onActionClicked()
                }
            }
        }
        nextIcon?.visibility = if (getHasNextExtra()) View.VISIBLE else View.GONE
    }

    protected open fun onActionClicked() {
        navigator?.complete()
    }

    protected open fun onNextClicked() {
        navigator?.next()
    }

    protected open fun onBackClicked() {
        navigator?.previous()
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host does not implement AssessmentNavigator.
        navigator = context as AssessmentNavigator
    }
}
