/*
 * Shows the stored goal above a list of question cards supplied by FormViewModel. onCreate fills
 * in the goal, initializes the view model and observes its items, and QuestionsObserver hides the
 * loading view and rebuilds one QuestionView per JSON object on every emission. Tapping the goal
 * title opens the goal editor with request code 11, and each question's edit action opens the
 * answer editor with 12. onActivityResult reloads the goal for any code other than 12 and hands
 * code 12 to the view model.
 */
package com.zenrivel.mobile.ui.goal

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.gson.JsonArray
import com.zenrivel.mobile.R
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.base.ViewModelActivity
import com.zenrivel.mobile.ui.reflection.editAnswer
import com.zenrivel.mobile.ui.viewmodel.FormViewModel
import com.zenrivel.mobile.ui.widget.QuestionView
import com.zenrivel.mobile.util.toJsonObjects

class GoalWorksheetActivity : ViewModelActivity<FormViewModel>() {
    private val toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }
    private val yourGoalTitle by lazy { findViewById<TextView>(R.id.your_goal_title) }
    private val goalView by lazy { findViewById<TextView>(R.id.goal) }
    private val questionsLayout by lazy { findViewById<LinearLayout>(R.id.questions_layout) }
    private val loadingView by lazy { findViewById<View>(R.id.loading_view) }

    private val goalStore: UserPreferences by lazy { UserPreferences(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_goal_worksheet)

        toolbar?.setNavigationOnClickListener { finish() }

        yourGoalTitle?.text = Html.fromHtml(getString(R.string.your_goal_edit))
        // Code 11 is never checked by value; onActivityResult treats every code except 12 as a
        // goal edit.
        yourGoalTitle?.setOnClickListener { editGoal(11) }

        goalView?.text = goalStore.goal

        viewModel.initialize(this)

        // The loading view stays up until the first emission, a null one included, reaches
        // QuestionsObserver.
        loadingView?.visibility = View.VISIBLE
        viewModel.getItems().observe(this, QuestionsObserver())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 12 is the request code used when editing an answer
        if (requestCode != 12) {
            // Rereads the goal from UserPreferences whatever the resultCode is, so an unchanged
            // goal simply shows again.
            goalView?.text = goalStore.goal
        } else {
            viewModel.handleActivityResult(requestCode, resultCode, data)
        }
    }

    inner class QuestionsObserver : Observer<JsonArray> {
        override fun onChanged(items: JsonArray?) {
            loadingView?.visibility = View.GONE

            // A null emission leaves the existing cards in place, although the loading view is
            // already hidden.
            if (items == null) return

            // Clears the old cards, so each emission replaces the list instead of appending to it.
            questionsLayout?.removeAllViews()

            items.toJsonObjects().forEach { question ->
                questionsLayout?.let { questionsLayout ->
                    val questionView =
                        layoutInflater.inflate(R.layout.widget_question, questionsLayout, false) as QuestionView?
                    questionView?.let {
                        // Does nothing when the question has no message text; otherwise it opens
                        // the answer editor with request code 12, which onActivityResult forwards
                        // to the view model.
                        val editClick: () -> Unit = {
                            PostUtils.messageText(question)?.let { answer ->
                                editAnswer(
                                    this@GoalWorksheetActivity,
                                    PostUtils.messageTitle(question),
                                    answer,
                                    "Weekly Reflection",
                                    PostUtils.sourceName(PostUtils.messageSource(question)),
                                    PostUtils.sourceId(PostUtils.messageSource(question)),
                                    PostUtils.isEditable(question),
                                    12
                                )
                            }
                        }
                        it.setBackgroundColor(ContextCompat.getColor(it.context, R.color.color_window_background))
                        // The same handler is passed for both callbacks that bind takes.
                        it.bind(question, editClick, editClick)
                    }
                    questionsLayout.addView(questionView)
                }
            }
        }
    }

    /**
     * The getter runs on every access, and the provider returns the same instance scoped to this
     * activity each time.
     */
    override val viewModel: FormViewModel
        get() = ViewModelProviders.of(this).get(FormViewModel::class.java)
}
