package com.zenrivel.mobile.ui.reflection

import android.app.Activity
import android.content.Intent

/**
 * Opens the answer editor. The result comes back to this activity's onActivityResult under
 * requestCode. Null extras are stored and read back as null.
 */
internal fun Activity.startEditAnswer(
    id: String?,
    day: String,
    header: String?,
    title: String?,
    placeholder: String?,
    answer: String?,
    requestCode: Int
) {
    val intent = Intent(this, EditTextAnswerActivity::class.java)
    intent.putExtra("extra_id", id)
    intent.putExtra("extra_answer", answer)
    intent.putExtra("extra_title", title)
    intent.putExtra("extra_header", header)
    intent.putExtra("extra_day", day)
    intent.putExtra("extra_placeholder", placeholder)
    startActivityForResult(intent, requestCode)
}

/**
 * The goal worksheet's way into the answer editor: its answers belong to no day, and an answer
 * that can't be edited doesn't open it.
 */
fun editAnswer(activity: Activity, title: String?, answer: String?, header: String?, placeholder: String?,
               id: String?, editable: Boolean, requestCode: Int) {
    if (editable) activity.startEditAnswer(id, "", header, title, placeholder, answer, requestCode)
}
