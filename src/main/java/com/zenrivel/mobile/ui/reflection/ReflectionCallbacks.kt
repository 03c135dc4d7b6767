/*
 * Host-side hooks that reflection step fragments call to save answers and move on.
 */
package com.zenrivel.mobile.ui.reflection

interface ReflectionCallbacks {
    val day: String?

    fun saveAndPrevious(id: String?, answer: String?)

    fun saveAndNext(id: String?, answer: String?)

    fun onComplete()

    fun onSkip()
}
