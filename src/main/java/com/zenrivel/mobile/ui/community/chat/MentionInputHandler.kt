/*
 * Watches an EditText and, on each text change, passes the callback either the '@'-prefixed word
 * at the cursor or null. It can also replace that word with a chosen mention. The watcher is
 * attached in init, and word bounds come from the nearest spaces around the selection start.
 */
package com.zenrivel.mobile.ui.community.chat

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class MentionInputHandler(
    private val inputView: EditText,
    private val callback: (String?) -> Unit
) {
    private inner class MentionTextWatcher : TextWatcher {
        override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            notifyMentionChanged()
        }

        override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun afterTextChanged(editable: Editable?) {
        }
    }

    init {
        inputView.addTextChangedListener(MentionTextWatcher())
    }

    // Returns the word around the cursor if it starts with '@', otherwise null
    private fun extractMention(text: CharSequence, selectionStart: Int): String? {
        // At cursor position 0 there is no word before the cursor, so null is returned.
        if (selectionStart > 0) {
            // The space that is found is kept here and removed by trim: for "hi @bo" with the
            // cursor at 6, the space at 2 gives " @bo" and then "@bo".
            val mentionStart = text.lastIndexOf(' ', selectionStart - 1).let {
                if (it < 0) 0 else it
            }
            val mentionEnd = text.indexOf(' ', selectionStart).let {
                if (it < 0) text.length else it
            }
            val mention = text.subSequence(mentionStart, mentionEnd).trim().toString()
            if (mention.startsWith('@')) {
                return mention
            }
        }
        return null
    }

    fun notifyMentionChanged() {
        callback(extractMention(inputView.text, inputView.selectionStart))
    }

    @SuppressLint("SetTextI18n")
    fun insertMention(mention: String) {
        val text = inputView.text ?: return
        val mentionStart = text.lastIndexOf(' ', inputView.selectionStart - 1).let {
            // Unlike extractMention, the start is one past the space, so the space before the
            // replaced word stays in the rebuilt text.
            if (it < 0) 0 else it + 1
        }
        val mentionEnd = text.indexOf(' ', inputView.selectionStart).let {
            if (it < 0) text.length else it
        }
        inputView.setText(
            text.subSequence(0, mentionStart).toString() + mention +
                    text.subSequence(mentionEnd, text.length).toString()
        )
        // setText resets the cursor, so it is moved to just after the inserted mention.
        inputView.setSelection(mentionStart + mention.length)
    }
}
