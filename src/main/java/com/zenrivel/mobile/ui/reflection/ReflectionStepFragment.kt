/*
 * Base for reflection steps that sets up the toolbar and next button from the fragment arguments.
 * onViewCreated adds the close menu to the toolbar, and a back arrow when extra_previous is set.
 * The next button calls onComplete on the last step and onNext otherwise, and subclasses supply
 * these four hooks. The button starts disabled, so a subclass must enable it after calling super.
 * The button's label, background and icon follow extra_mode and extra_last.
 */
package com.zenrivel.mobile.ui.reflection

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.zenrivel.mobile.R
import com.zenrivel.mobile.ui.base.UIFragment

abstract class ReflectionStepFragment : UIFragment() {

    private val nextTextView: TextView? by ViewHolder(R.id.next_action)
    private val nextIcon: View? by ViewHolder(R.id.next_icon)
    protected val toolbar: Toolbar? by ViewHolder(R.id.toolbar)
    protected val nextButton: View? by ViewHolder(R.id.next)

    private val isPrevious: Boolean
        get() = arguments?.getBoolean("extra_previous") ?: false

    /**
     * The fallback 2 applies only when arguments is null; if a bundle lacks the key, Bundle.getInt
     * returns 0, which reaches the else branches below.
     */
    private val mode: Int
        get() = arguments?.getInt("extra_mode") ?: 2

    private val isLast: Boolean
        get() = arguments?.getBoolean("extra_last") ?: false

    abstract fun onNext()
    abstract fun onClose()
    abstract fun onComplete()
    abstract fun onNavigateBack()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar?.let {
            it.inflateMenu(R.menu.reflection)
            it.setOnMenuItemClickListener { menuItem ->
                if (menuItem?.itemId == R.id.close) {
                    onClose()
                    true
                } else {
                    false
                }
            }
            if (isPrevious) {
                it.setNavigationIcon(R.drawable.ic_reflection_back)
                it.setNavigationOnClickListener {
                    onNavigateBack()
                }
            }
        }
        nextButton?.isEnabled = false
        nextButton?.setOnClickListener {

            if (isLast) {
                onComplete()
            } else {
                onNext()
            }

        }
        // Mode 1 shows a save button; mode 2 completes on the last step
        nextTextView?.setText(when (mode) {
            1 -> R.string.save
            2 -> when {
                isLast -> R.string.complete
                else -> R.string.next
            }
            else -> R.string.next
        })
        if (mode == 1) {
            nextButton?.setBackgroundResource(R.drawable.reflection_save_background)
        }
        // For example, mode 2 on a middle step shows Next with the icon, mode 2 on the last step
        // shows Complete without it, and mode 1 always hides it.
        nextIcon?.visibility = when {
            isLast || mode == 1 -> View.GONE
            else -> View.VISIBLE
        }
    }
}
