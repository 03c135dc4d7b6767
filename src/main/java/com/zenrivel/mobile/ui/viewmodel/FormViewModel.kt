/*
 * Builds a flat list of text-input form items from the gym data once the data store is ready. It
 * saves the entered values when an activity returns with request code 12, RESULT_OK and data. Each
 * item is a copy of a text_input sub-item, tagged with the key and label of the entry it was
 * reached from. Returned extras are matched to items by label. A failed fetch posts an empty
 * array.
 */
package com.zenrivel.mobile.ui.viewmodel

import com.zenrivel.mobile.repository.getParent
import android.app.Activity
import android.content.Intent
import androidx.lifecycle.LiveData
import com.google.gson.JsonArray
import com.zenrivel.mobile.repository.getChildren
import com.zenrivel.mobile.repository.getKey
import com.zenrivel.mobile.repository.getLabel
import com.zenrivel.mobile.repository.getSubItems
import com.zenrivel.mobile.repository.getTitle
import com.zenrivel.mobile.repository.type
import com.zenrivel.mobile.repository.getValue
import com.zenrivel.mobile.repository.setKey
import com.zenrivel.mobile.repository.setLabel
import com.zenrivel.mobile.repository.setValue
import com.zenrivel.mobile.util.toJsonObjects

class FormViewModel : BaseViewModel() {
    private val items = FormItemsLiveData()

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.handleActivityResult(requestCode, resultCode, data)
        if (requestCode == 12 && resultCode == Activity.RESULT_OK && data != null) {
            items.handleResult(data)
        }
    }

    override fun onDataStoreReady() {
        super.onDataStoreReady()
        items.loadItems()
    }

    fun getItems(): FormItemsLiveData {
        return items
    }

    /**
     * Inner class, so it can reach the outer view model's dataProvider.
     */
    inner class FormItemsLiveData : LiveData<JsonArray>() {
        fun loadItems() {
            dataProvider?.fetchGymsWithDefaults({ gyms ->
                val formItems = JsonArray()
                // Copy every text input, tagged with the key and label of the item it belongs to
                gyms?.let {
                    it.toJsonObjects()?.forEach { txt ->
                        if (txt != null) {
                            // Goes from each entry up to its parent, then across all of the
                            // parent's children and into their sub-items. Entries that share a
                            // parent therefore each add their own copies of the same inputs, under
                            // their own key and label.
                            txt.getParent()?.getChildren()?.map { child -> child.asJsonObject }?.forEach { e ->
                                e.getSubItems()?.map { sub -> sub.asJsonObject }?.forEach { f ->
                                    if (f.type == "text_input") {
                                        // Copied so that setting the key and label leaves the
                                        // fetched gym data unchanged.
                                        val item = f.deepCopy().apply {
                                            this.setKey(txt.getKey())
                                            this.setLabel(txt.getLabel())
                                        }
                                        formItems.add(item)
                                    }
                                }
                            }
                        }
                    }
                }
                postValue(formItems)
            }, {
                postValue(JsonArray())
            })
        }

        fun handleResult(data: Intent) {
            // Changes the current array in place and posts it again; if no items have loaded yet,
            // value is null and null is posted.
            postValue(value?.apply {
                map { it.asJsonObject }.forEach { inItem ->
                    val stringExtra: String? = data.getStringExtra(inItem.getLabel())
                    // Items with no extra under their label stay unchanged and are not saved.
                    if (stringExtra != null) {
                        inItem.setValue(stringExtra)
                        val value = inItem.getValue()
                        val key = inItem.getKey()
                        val label = inItem.getLabel()
                        val title = inItem.getTitle()

                        val summaryProps = mutableListOf<Pair<String, String>>()
                        // The summary holds one label-to-title pair only when both exist;
                        // otherwise an empty list is passed.
                        if (label != null && title != null) {
                            summaryProps.add(Pair(label, title))
                        }
                        if (value != null && key != null)
                            // Value and key are read back after setValue; nothing is saved if
                            // either one is missing.
                            dataProvider?.saveReflection(value, key, summaryProps, 0, null, false)
                    }
                }
            })
        }
    }
}
