/*
 * Lets the user set a repetition count with plus and minus buttons or by typing. The count is
 * returned under "extra_pq_reps" with RESULT_OK. Back or the close menu item returns
 * RESULT_CANCELED instead. The reps field holds the value, and setRepsText writes it back to the
 * edit field with the cursor at the end. A text watcher parses typed text into reps and rewrites
 * the field for leading zeros or empty input.
 */
package com.zenrivel.mobile.ui.gym

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.zenrivel.mobile.R
import com.zenrivel.mobile.ui.binding.CallbackTextWatcher

class ManualGymActivity : AppCompatActivity() {
    /**
     * The buttons keep this in 0..99. Typed input is stored as parsed, without that clamp.
     */
    private var reps: Int = 0
    private val toolbar by lazy { findViewById<Toolbar?>(R.id.toolbar) }
    private val plus by lazy { findViewById<View?>(R.id.plus) }
    private val minus by lazy { findViewById<View?>(R.id.minus) }
    private val quantityEdit by lazy { findViewById<EditText?>(R.id.pq_reps) }
    private val doneButton by lazy { findViewById<TextView?>(R.id.done) }

    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED, null)
        finish()
    }

    private fun moveCursorToEnd() {
        // Places the cursor after the last character after each programmatic rewrite.
        quantityEdit?.let { it.setSelection(it.text?.length ?: 0) }
    }

    private fun updateRepsText() {
        setRepsText(reps.toString())
    }

    private fun decrementReps() {
        reps--
        if (reps < 0) {
            reps = 0
        }
        updateRepsText()
    }

    private fun incrementReps() {
        reps++
        if (reps > 99) {
            reps = 99
        }
        updateRepsText()
    }

    private fun finishWithResult() {
        val resultData = Intent()
        resultData.putExtra("extra_pq_reps", reps)
        setResult(Activity.RESULT_OK, resultData)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_manual_gym)

        toolbar?.let {
            it.inflateMenu(R.menu.close)
            it.setOnMenuItemClickListener { item ->
                when (item?.itemId) {
                    R.id.close -> {
                        setResult(Activity.RESULT_CANCELED, null)
                        finish()
                        true
                    }
                    else -> false
                }
            }
            it.title = getString(R.string.log_reps)
        }

        plus?.let {
            it.setOnClickListener { incrementReps() }
        }
        minus?.let {
            it.setOnClickListener { decrementReps() }
        }
        quantityEdit?.let {
            // Any editor action, such as the keyboard's done key, returns the current count.
            it.setOnEditorActionListener { _, _, _ ->
                finishWithResult()
                true
            }
        }
        // Runs before the watcher is added, so the watcher does not parse the initial "0".
        updateRepsText()
        quantityEdit?.let {
            val watcher = CallbackTextWatcher()
            watcher.setOnTextChangedListener { s, _, _, _ ->
                val trimmed = s?.trim()?.toString()
                reps = trimmed?.let {
                    // Empty text gives 0. Unparsable text keeps the previous count.
                    if (it.isNotEmpty()) it.toIntOrNull() ?: reps else 0
                } ?: 0
                // Rewrite the parsed value to drop leading zeros
                if (trimmed != null && trimmed.startsWith('0') && trimmed.length > 1) {
                    // setText fires the watcher again. "007" sets reps to 7, and the rewrite to
                    // "7" re-enters once, then stops because it no longer starts with 0.
                    updateRepsText()
                }
                if (trimmed.isNullOrEmpty()) {
                    // Clearing the field shows "0", which re-enters the watcher with reps 0 and no
                    // further rewrite.
                    setRepsText("0")
                }
            }
            it.addTextChangedListener(watcher)
        }

        doneButton?.let {
            it.setOnClickListener {
                finishWithResult()
            }
        }
    }

    private fun setRepsText(value: String?) {
        quantityEdit?.setText(value)
        moveCursorToEnd()
    }
}
