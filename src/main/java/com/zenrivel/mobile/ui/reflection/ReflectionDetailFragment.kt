/*
 * Base for reflection steps that each show one child of the shared reflection JSON. onViewCreated
 * observes reflectionLive on an activity-scoped ReflectionViewModel, and each non-null value goes
 * to showReflection. showReflection takes the survey part when extra_survey is set, picks the
 * child at extra_position and puts that child's title in the toolbar. The host context must
 * implement ReflectionCallbacks, and each navigation hook forwards to it.
 */
package com.zenrivel.mobile.ui.reflection

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.gson.JsonObject
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.repository.getChildren
import com.zenrivel.mobile.repository.getTitle
import com.zenrivel.mobile.ui.viewmodel.ReflectionViewModel

abstract class ReflectionDetailFragment : ReflectionStepFragment() {

    protected val position: Int
        get() = arguments?.getInt("extra_position") ?: 0

    protected val listener: ReflectionCallbacks? get() = _listener
    private var _listener: ReflectionCallbacks? = null

    protected val reflectionViewModel: ReflectionViewModel?
        get() {
            val activity = this.activity
            // Fetching the model from the activity gives all step fragments of that activity the
            // same ReflectionViewModel; before attach this returns null.
            return if (activity != null) ViewModelProviders.of(activity).get(ReflectionViewModel::class.java) else null
        }

    protected val isSurvey: Boolean
        get() = arguments?.getBoolean("extra_survey", false) ?: false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        reflectionViewModel?.reflectionLive?.observe(lifecycleOwner, Observer { reflection ->
            reflection?.let {
                showReflection(it)
            }
        })
    }

    override fun onNext() {
        listener?.saveAndPrevious("", "")
    }

    override fun onClose() {
        listener?.onSkip()
    }

    override fun onNavigateBack() {
        listener?.onComplete()
    }

    override fun onComplete() {
        this.listener?.saveAndNext("", "")
    }

    protected open fun showReflection(reflection: JsonObject) {
        (if (isSurvey) PostUtils.getSurveyPart(reflection) else reflection).getChildren()?.get(position)?.let { node ->
            node.asJsonObject?.let { message ->
                toolbar?.title = message.getTitle()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The `as` cast throws ClassCastException when the host does not implement
        // ReflectionCallbacks.
        this._listener = context as ReflectionCallbacks
    }

    override fun onDetach() {
        super.onDetach()
        this._listener = null
    }

}
