/*
 * Holds a reflection JSON tree and moves answer values between its elements and Intent extras
 * keyed by element id. Two walkers visit each element under the reflection's own children and
 * under its nested part. Updates run on a deep copy that is then posted, while building extras
 * reads the current tree. Unlike the other view models, it extends ViewModel directly and needs no
 * initialize call.
 */
package com.zenrivel.mobile.ui.viewmodel

import com.zenrivel.mobile.repository.answerText
import com.zenrivel.mobile.repository.getChildren
import android.app.Activity
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.JsonObject
import com.zenrivel.mobile.repository.PostUtils

class ReflectionViewModel() : ViewModel() {

    private val mutableReflectionLive = MutableLiveData<JsonObject?>()

    val reflectionLive: LiveData<JsonObject?> = mutableReflectionLive

    private fun applyToChildren(reflection: JsonObject, action: (JsonObject?) -> Unit): JsonObject {
        // Mutates the given object in place and returns it so that calls can be chained with let.
        reflection.getChildren()?.forEach {
            it?.asJsonObject?.let { content ->
                PostUtils.getElements(content)?.forEach { action(it?.asJsonObject) }
            }
        }
        return reflection
    }

    /**
     * Same walk, but over the survey's (nested) steps; with no survey, action never runs.
     */
    private fun applyToSiblings(reflection: JsonObject, action: (JsonObject?) -> Unit): JsonObject {
        PostUtils.getNested(reflection)?.let { parent ->
            parent.getChildren()?.forEach {
                it?.asJsonObject?.let { content ->
                    PostUtils.getElements(content)?.forEach { action(it?.asJsonObject) }
                }
            }
        }
        return reflection
    }

    fun updateElementValue(elementId: String, newValue: String) {
        val setValue: (JsonObject?) -> Unit = { item ->
            if(elementId == PostUtils.getElementId(item)){
                PostUtils.setValue(item, newValue)
            }
        }

        // Copying first leaves the object that observers already hold unchanged. Every element
        // with a matching id in either walk gets the new value, and nothing happens while no
        // reflection is set.
        mutableReflectionLive.value
            ?.let { it.deepCopy() }
            ?.let { reflection -> applyToChildren(reflection, setValue) }
            ?.let { reflection -> applyToSiblings(reflection, setValue) }
            ?.let { mutableReflectionLive.postValue(it) }
    }

    fun buildExtrasIntent(): Intent {
        val intent = Intent()
        // Intent extras overwrite by key, so for a duplicated id the nested walk, which runs
        // second, wins; with no reflection an empty Intent is returned.
        val putExtra: (JsonObject?) -> Unit = { item -> intent.putExtra(PostUtils.getElementId(item), item.answerText) }
        mutableReflectionLive.value?.let { reflection ->
            applyToChildren(reflection, putExtra)?.let { updated ->
                applyToSiblings(updated, putExtra)
            }
        }
        return intent
    }

    public fun saveReflection(reflection: JsonObject) {
        // postValue applies the value on the main thread later, so reading value right after may
        // still return the old reflection.
        mutableReflectionLive.postValue(reflection)
    }

    fun applyActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        val readExtra: (JsonObject?) -> Unit = { item ->
            data?.getStringExtra(PostUtils.getElementId(item))?.let { value ->
                PostUtils.setValue(item, value)
            }
        }
        if (resultCode == Activity.RESULT_OK) {
            // Only elements whose id has a String extra in data change; the rest keep their value.
            mutableReflectionLive.value?.let { it.deepCopy() }?.let { reflection ->
                applyToSiblings(reflection, readExtra)
                applyToChildren(reflection, readExtra)?.let { updated ->
                    mutableReflectionLive.postValue(updated)
                }
            }
        }
    }
}
