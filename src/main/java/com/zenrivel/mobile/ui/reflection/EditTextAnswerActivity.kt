/*
 * Hosts one edit-text reflection fragment, built from the launching intent's string extras, and
 * returns its answer to the caller. saveAndNext sends back RESULT_OK with the day and the value
 * keyed by elementId. onSkip returns RESULT_CANCELED with no data, and saveAndPrevious and
 * onComplete do nothing here.
 */
package com.zenrivel.mobile.ui.reflection

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zenrivel.mobile.R

class EditTextAnswerActivity : AppCompatActivity(), ReflectionCallbacks {

    override val day: String?
        get() = intent.getStringExtra("extra_day")

    override fun saveAndNext(elementId: String?, elementValue: String?) {
        val intent = Intent()
        intent.putExtra("extra_day", day)
        intent.putExtra(elementId, elementValue)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun saveAndPrevious(elementId: String?, elementValue: String?) {
    }

    override fun onSkip() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onComplete() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_answer)
        // After recreation the fragment manager restores the tagged fragment, so a new one is
        // added only when no fragment with that tag exists yet.
        if (supportFragmentManager.findFragmentByTag("edit_answer_tag") == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.edit_answer_container, EditTextReflectionFactory.newInstance(
                    intent.getStringExtra("extra_id"),
                    intent.getStringExtra("extra_header"),
                    intent.getStringExtra("extra_title"),
                    intent.getStringExtra("extra_placeholder"),
                    intent.getStringExtra("extra_answer"),
                    1, false, true), "edit_answer_tag").commit()
        }
    }
}
