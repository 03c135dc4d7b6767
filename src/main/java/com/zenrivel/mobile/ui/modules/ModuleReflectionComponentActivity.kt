/*
 * Hosts a paged set of reflection answer fields and a reminders panel whose entries can be dropped
 * into the current answer. Two LiveData streams from viewModel drive it. dataStoreLive delivers
 * the inputs for the reminders list and the message children that become pager pages.
 * cacheStoreLive reports a submit result, which is written back into the inputs before the pager
 * advances or the activity finishes. The state shared across the members is answerEditors, one
 * AnswerWatcher per page position, and currentIndex, the selected page. ResponseObserver must fill
 * answerEditors before it sets the pager adapter, because instantiateItem and onPageSelected index
 * answerEditors by position.
 */
package com.zenrivel.mobile.ui.modules

import com.zenrivel.mobile.repository.getChildren
import com.zenrivel.mobile.repository.getTitle
import com.zenrivel.mobile.repository.id
import com.zenrivel.mobile.repository.text
import android.animation.Animator
import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PIResponse
import com.zenrivel.mobile.repository.contentItemOf
import com.zenrivel.mobile.repository.hintOf
import com.zenrivel.mobile.repository.inputsOf
import com.zenrivel.mobile.repository.isRequired
import com.zenrivel.mobile.repository.keyOf
import com.zenrivel.mobile.repository.markCompleted
import com.zenrivel.mobile.repository.messageOf
import com.zenrivel.mobile.repository.setBody
import com.zenrivel.mobile.repository.setKey
import com.zenrivel.mobile.ui.binding.bindError
import com.zenrivel.mobile.ui.binding.CallbackTextWatcher
import com.zenrivel.mobile.ui.binding.setVisibleIfHasData
import com.zenrivel.mobile.ui.binding.setVisibleIfLoading
import com.zenrivel.mobile.ui.binding.showDialog
import com.zenrivel.mobile.ui.answerView
import com.zenrivel.mobile.ui.titleView
import com.zenrivel.mobile.ui.widget.LoadingActionButton
import com.zenrivel.mobile.ui.widget.PIErrorView
import com.google.gson.JsonArray
import com.google.gson.JsonObject

class ModuleReflectionComponentActivity : ModuleBaseActivity() {

    /**
     * Views are looked up lazily, so they resolve only on first use after setContentView in
     * onCreate. Every use goes through a safe call.
     */
    private val toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }
    private val pager by lazy { findViewById<ViewPager>(R.id.pager) }
    private val contentGroup by lazy { findViewById<View>(R.id.content_group) }
    private val loadingView by lazy { findViewById<View>(R.id.loading_view) }
    private val goBackView by lazy { findViewById<View>(R.id.go_back) }
    private val submitButton by lazy { findViewById<LoadingActionButton>(R.id.submit) }
    private val skipView by lazy { findViewById<View>(R.id.skip) }
    private val remindersList by lazy { findViewById<RecyclerView>(R.id.remindersList) }
    private val errorView by lazy { findViewById<PIErrorView>(R.id.error_view) }
    /**
     * Keyed by pager position. It is filled when the message children arrive and is then read by
     * the adapter, the page listener, the reminder insertion and the submit listener.
     */
    private val answerEditors = SparseArray<AnswerWatcher>()
    private var answersAdapter: ReminderAnswersAdapter? = null
    /**
     * Stays -1 until the first onPageSelected call. That is why most reads of
     * answerEditors[currentIndex] are guarded by currentIndex >= 0.
     */
    private var currentIndex = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_module_reflection)
        toolbar?.also {
            it.setNavigationOnClickListener { finish() }
            it.title = component.getTitle()
        }
        // Drives the loading, error and content visibility and builds the pages; see
        // ResponseObserver.
        viewModel.dataStoreLive.observe(this, ResponseObserver())
        // Carries the outcome of a submit. The button shows its loading state meanwhile, and only
        // a finished, non-null result applies the answers and moves on.
        viewModel.cacheStoreLive.observe(this, object : Observer<PIResponse<out JsonObject>> {
            override fun onChanged(responseChildren: PIResponse<out JsonObject>) {
                submitButton?.setLoading(responseChildren.isLoading)
                pager?.also {
                    val currentItem = it.currentItem
                    val result = responseChildren.result
                    if (!responseChildren.isLoading && result != null) {
                        applyAnswers(result)
                        component.markCompleted(true)
                        // With 3 pages and currentItem 1, 1 < 2 moves to page 2, and a result on
                        // page 2 finishes the activity. If answersAdapter is null the bound is 0 -
                        // 1 = -1, so the activity finishes.
                        if (currentItem < (answersAdapter?.count ?: 0) - 1) {
                            it.setCurrentItem(currentItem + 1, true)
                        } else {
                            finish()
                        }
                    }
                }
            }
        })
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).also {
            // Asks the input method to show the keyboard when the activity opens.
            it.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY)
        }
        remindersList?.also {
            it.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        }
        // Retrying from the error view calls loadProgress again.
        errorView?.setRetryCallback {
            loadProgress()
        }
    }

    /**
     * The list is kept visible so the shrinking reveal can be drawn. It only becomes GONE once the
     * animation ends.
     */
    private fun hideRemindersPanel() {
        remindersList?.also {
            it.visibility = View.VISIBLE
        }
        createRevealAnimator(false)
            .also {
                it.addListener(object : Animator.AnimatorListener {

                    override fun onAnimationEnd(animation: Animator?) {
                        remindersList?.also {
                            it.visibility = View.GONE
                        }
                        toolbar?.also {
                            // configureToolbarMenu picks its menu from the list visibility, so it
                            // must run after GONE is set here.
                            configureToolbarMenu(it)
                        }
                        // Focus returns to the selected page's field. If no page is selected yet,
                        // the SparseArray lookup finds no entry and nothing is focused.
                        answerEditors[currentIndex]?.editText?.also {
                            it.requestFocus()
                        }
                    }

                    override fun onAnimationCancel(animation: Animator?) = Unit

                    override fun onAnimationRepeat(animation: Animator?) = Unit

                    override fun onAnimationStart(animation: Animator?) = Unit
                })
            }
            .start()
    }

    private fun showRemindersPanel() {
        remindersList?.also {
            it.visibility = View.VISIBLE
        }
        // Here the menu can be rebuilt at once, because the list is already VISIBLE when
        // configureToolbarMenu reads it.
        createRevealAnimator(true).start()
        toolbar?.also {
            configureToolbarMenu(it)
        }
        if (currentIndex >= 0) {
            answerEditors[currentIndex]?.editText?.clearFocus()
        }
    }

    private fun configureToolbarMenu(toolbar: Toolbar) {
        // Clearing first keeps repeated calls from stacking menu items.
        toolbar.menu.clear()
        toolbar.inflateMenu(
            when (remindersList?.visibility) {
                View.GONE -> R.menu.reminders_off
                else -> R.menu.reminders_on
            }
        )
        // Each item acts only when the list is in the opposite state, and both items return true
        // to consume the click.
        toolbar.setOnMenuItemClickListener {
            when (it?.itemId) {
                R.id.remindersOn -> {
                    when (remindersList?.visibility) {
                        View.GONE -> showRemindersPanel()
                    }
                    true
                }
                R.id.remindersOff -> {
                    when (remindersList?.visibility) {
                        View.VISIBLE -> hideRemindersPanel()
                    }
                    true
                }
                else -> false
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun insertReminder(reminder: String) {
        if (currentIndex >= 0) {
            answerEditors[currentIndex]?.also { watcher ->
                watcher.editText?.also { editText ->
                    val currentText = editText.text?.toString() ?: ""
                    if (currentText.isEmpty()) {
                        editText.setText(reminder)
                    } else {
                        val builder = StringBuilder()
                        editText.setText(builder.append(currentText).append("  ").append(reminder).toString())
                    }
                    editText.setSelection(editText.text?.length ?: 0)
                }
            }
        }
        hideRemindersPanel()
    }

    /**
     * Copies each answer's text from the submit result into the matching input, so a revisited
     * page shows the stored text, then refreshes the pager.
     */
    private fun applyAnswers(answers: JsonObject) {
        answers.contentItemOf()?.asJsonArray?.map {
            it.asJsonObject
        }?.forEach {
            // Each answer is matched to an input by its key. An answer with no matching input is
            // ignored.
            val input = answersAdapter?.inputs?.firstOrNull { input ->
                input.asJsonObject.keyOf() == it.keyOf()
            }?.asJsonObject
            if (input != null) {
                input.setBody(it.text)
            }
        }
        answersAdapter?.notifyDataSetChanged()
    }

    /**
     * Steps back one page and does nothing on the first page.
     */
    inner class PreviousPageListener : View.OnClickListener {
        override fun onClick(v: View?) {
            pager?.also {
                val currentItem = it.currentItem
                if (currentItem > 0) {
                    pager?.setCurrentItem(currentItem - 1, true)
                }
            }
        }
    }

    /**
     * Skip advances without submitting, bounded by the number of inputs, so it does nothing on the
     * last page.
     */
    inner class NextPageListener(private val inputs: JsonArray) : View.OnClickListener {
        override fun onClick(v: View?) {
            pager?.also {
                val currentItem = it.currentItem
                if (currentItem < inputs.size() - 1) {
                    pager?.setCurrentItem(currentItem + 1, true)
                }
            }
        }
    }

    /**
     * Builds the submit payload as key/body objects, one per input with a non-null body.
     */
    inner class SubmitAnswersListener(
        private val inputs: JsonArray
    ) : View.OnClickListener {

        override fun onClick(v: View?) {
            val children = JsonArray()
            inputs.map {
                it.asJsonObject
            }.forEachIndexed { index, message ->
                val body = when (index) {
                    currentIndex -> {
                        answerEditors[currentIndex].editText?.text?.toString()
                    }
                    else -> message.text
                }
                if (body != null) {
                    children.add(
                        JsonObject().also {
                            it.setKey(message.keyOf())
                            it.setBody(body)
                        }
                    )
                }
            }
            submitProgress(children)
        }
    }

    /**
     * Keeps the navigation buttons, field text and submit button in step with the selected page.
     */
    inner class InputPageChangeListener(private val inputs: JsonArray) : ViewPager.OnPageChangeListener {

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit

        override fun onPageScrollStateChanged(state: Int) = Unit

        override fun onPageSelected(position: Int) {
            if (currentIndex >= 0) {
                // This clears the forwarding watcher of the previously selected page, so later
                // setText calls on that page do not reach it. The submit button state is computed
                // directly afterwards instead.
                answerEditors[currentIndex]?.watcher = null
            }
            // INVISIBLE rather than GONE keeps the layout from shifting. Back is hidden on the
            // first page and skip on the last.
            goBackView?.visibility = if (position == 0) View.INVISIBLE else View.VISIBLE
            skipView?.visibility = if (position == inputs.size() - 1) View.INVISIBLE else View.VISIBLE
            val component = inputs.get(position).asJsonObject
            answerEditors[position]?.also { answerWatcher ->
                answerWatcher.editText?.also { editText ->
                    val text = component.text ?: if(component.isRequired()) component.hintOf() else null
                    editText.setText(text)
                    editText.setSelection(editText.text?.length ?: 0)
                }
            }
            // Seeds the button state from the field: empty or blank text disables it. If the
            // page's field is not bound yet, the chain yields null and the button is disabled.
            submitButton?.apply {
                isEnabled =
                    answerEditors[position]?.editText
                        ?.text?.takeIf {
                            it.isNotBlank()
                        } != null
            }
            // The text is trimmed before the check, so input of only spaces keeps submit disabled.
            val watcher = CallbackTextWatcher().also {
                it.setOnTextChangedListener { s, start, before, count ->
                    val text = s?.trim()?.toString()
                    submitButton?.apply {
                        isEnabled = !text.isNullOrBlank()
                    }
                }
            }
            answerEditors[position].watcher = watcher
            // Recorded last, so the next selection clears this page's watcher first.
            currentIndex = position
        }
    }

    inner class ResponseObserver : Observer<PIResponse<out JsonObject>> {
        override fun onChanged(response: PIResponse<out JsonObject>) {
            loadingView?.also {
                setVisibleIfLoading(it, response)
            }
            errorView?.also {
                bindError(it, response)
            }
            contentGroup?.also {
                setVisibleIfHasData(it, response)
            }
            // Pages and reminders are only built once loading has finished.
            if (!response.isLoading) {
                // A non-empty inputs array fills the reminders panel, and the help dialog is shown
                // under the tag "tips" each time such a response arrives.
                response.result.inputsOf()?.takeIf {
                    it.size() > 0
                }?.also { inputs ->
                    toolbar?.also {
                        configureToolbarMenu(it)
                    }
                    remindersList?.also {
                        it.adapter = ModuleReminderAdapter(
                            this@ModuleReflectionComponentActivity::insertReminder
                        ).also {
                            it.items = inputs
                        }
                    }
                    supportFragmentManager.showDialog(ReminderHelpDialogFragment(), "tips")
                }
                // Every position gets an AnswerWatcher before the adapter is set, because
                // instantiateItem reads answerEditors[position] directly.
                response.result.messageOf()?.getChildren()?.also { inputs ->
                    answerEditors.clear()
                    (0 until inputs.size()).forEach {
                        answerEditors.append(it, AnswerWatcher())
                    }
                    pager?.apply {
                        val pageChangeListener = InputPageChangeListener(inputs)
                        // The ViewPager does not report its initial page to listeners, so page 0
                        // is selected by hand. At this point no field is bound yet, so the submit
                        // button starts disabled and the adapter supplies page 0's text.
                        pageChangeListener.onPageSelected(0)
                        addOnPageChangeListener(pageChangeListener)
                    }
                    answersAdapter = ReminderAnswersAdapter(
                        this@ModuleReflectionComponentActivity,
                        inputs
                    )
                    pager?.also {
                        it.adapter = answersAdapter
                    }
                    skipView?.also {
                        it.setOnClickListener(NextPageListener(inputs))
                    }
                    goBackView?.also {
                        it.setOnClickListener(PreviousPageListener())
                    }
                    submitButton?.also {
                        it.setOnClickListener(SubmitAnswersListener(inputs))
                    }
                }
            }
        }
    }

    inner class ReminderAnswersAdapter(
        context: Context,
        val inputs: JsonArray
    ) : PagerAdapter() {

        private val inflater = LayoutInflater.from(context)

        /**
         * Binds the inflated field to its position's AnswerWatcher, then fills title, hint and
         * starting text by the same rule as onPageSelected. Edits reach the submit button only
         * through the watcher that onPageSelected sets for the selected page.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = inflater.inflate(R.layout.item_component_reflection_answer, container, false)
            view.answerView.also { editText ->
                editText?.also {
                    answerEditors[position].editText = view.answerView
                    it.addTextChangedListener(answerEditors[position])
                }
            }
            inputs.get(position)?.asJsonObject?.also { input ->
                view.titleView?.text = input.getTitle()
                view.answerView?.also {
                    it.hint = input.hintOf()
                    it.setText(input.text ?: if (input.isRequired()) input.hintOf() else null)
                    it.setSelection(it.text?.length ?: 0)
                }
            }
            container.addView(view)
            return view
        }

        /**
         * Unbinding lets a destroyed page's field drop out of answerEditors and stop sending text
         * events.
         */
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            (obj as View).answerView.also { editText ->
                editText?.also {
                    val watcher = answerEditors.get(position)
                    watcher.editText = null
                    it.removeTextChangedListener(watcher)
                }
            }
            container.removeView(obj)
        }

        override fun getCount() = inputs.size()

        /**
         * Pages are matched by identity, since instantiateItem returns the inflated view itself.
         */
        override fun isViewFromObject(v: View, obj: Any) = v == obj
    }

    // Forwards text events of a page's answer field to the watcher set for the selected page.
    private inner class AnswerWatcher : TextWatcher {

        /**
         * The field of this position's page while that page is instantiated, and null after
         * destroyItem.
         */
        var editText: AppCompatEditText? = null

        /**
         * Set only for the selected page by InputPageChangeListener. It is null on every other
         * page, so edits there are not forwarded.
         */
        var watcher: TextWatcher? = null

        override fun afterTextChanged(s: Editable?) {
            watcher?.afterTextChanged(s)
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            watcher?.beforeTextChanged(s, start, count, after)
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            watcher?.onTextChanged(s, start, before, count)
        }
    }

    // Circular reveal of the reminders list, centred on the toolbar's top right corner.
    private fun createRevealAnimator(reveal: Boolean): Animator =
        ViewAnimationUtils.createCircularReveal(
            remindersList,
            toolbar?.width ?: 0,
            0,
            if (reveal) 0f else 3000f,
            if (reveal) 3000f else 0f
        ).also {
            // The radius runs from 0 to 3000 when revealing and back when hiding; both directions
            // last 300 ms.
            it.duration = 300
        }
}
