/*
 * Lets the user edit a single stored goal string: the field is filled from UserPreferences on
 * create, the save button stays disabled until the field holds text, and saving writes the text
 * back and finishes. The keyboard starts hidden and is dismissed when the field loses focus, and
 * back presses are swallowed, so leaving this screen goes through the save button.
 */
package com.zenrivel.mobile.ui.goal

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zenrivel.mobile.R
import com.zenrivel.mobile.preferences.UserPreferences

class EditGoalActivity : AppCompatActivity() {
    private val goalText by lazy { findViewById<EditText>(R.id.goal_text) }
    private val saveButton by lazy { findViewById<TextView>(R.id.save) }

    private val goalStore: UserPreferences by lazy { UserPreferences(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit_goal)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        saveButton?.setOnClickListener {
            // save that goal and get out of here
            goalStore.goal = goalText?.text?.toString()
            finish()
        }
        // Stays disabled until the text watcher below sees at least one character.
        saveButton?.isEnabled = false

        goalText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(text: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Null or empty text disables saving, so an empty goal cannot be written through
                // the button.
                saveButton?.isEnabled = (text?.length ?: 0) > 0
            }
        })

        goalText?.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                manager.hideSoftInputFromWindow(v.windowToken, 0)
            }
        }

        // Must come after the watcher is registered: setText fires onTextChanged, so a stored goal
        // of length 5 enables save right away.
        goalText?.setText(goalStore.goal)
    }

    override fun onBackPressed() {
        // Back navigation is ignored on this screen
    }

}
