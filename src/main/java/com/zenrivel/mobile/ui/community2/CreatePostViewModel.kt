/*
 * Keeps the list of media attached to a post being written and sends the post with that list
 * through the search loader. Media arrive either all at once from a JSON array or one picked image
 * at a time. They can be removed by server id or by local key. Each change publishes the list
 * through LiveData.
 */
package com.zenrivel.mobile.ui.community2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenrivel.mobile.repository.ModuleLiveData
import com.zenrivel.mobile.repository.filePath
import com.zenrivel.mobile.repository.height
import com.zenrivel.mobile.repository.id
import com.zenrivel.mobile.repository.localKey
import com.zenrivel.mobile.repository.mimeType
import com.zenrivel.mobile.repository.width
import com.zenrivel.mobile.ui.viewmodel.BaseViewModel
import com.zenrivel.mobile.util.PhotoPicker
import com.zenrivel.mobile.util.toJsonObjects

class CreatePostViewModel : BaseViewModel() {
    val repository = SearchLoader { dataProvider }

    /**
     * Created and loaded only the first time dataProviderLiveData is read.
     */
    private val lazyDataProvider: LiveData<JsonObject> by lazy {
        ModuleLiveData { dataProvider }.apply { load() }
    }

    private val _mediaList = MutableLiveData<ArrayList<JsonObject>?>()
    fun getMediaList(): LiveData<ArrayList<JsonObject>?> = _mediaList

    val dataProviderLiveData: LiveData<JsonObject>
        get() = lazyDataProvider

    fun loadMedia(mediaArray: JsonArray) {
        val mutableList = ArrayList<JsonObject>()
        mediaArray.toJsonObjects().let { mutableList.addAll(it) }
        _mediaList.value = mutableList
    }

    fun addMedia(media: PhotoPicker.PickedImage) {
        // Copies into a new list so observers get a fresh instance; the picked image is appended
        // at the end.
        val mutableList = ArrayList<JsonObject>()
        _mediaList.value?.let { mutableList.addAll(it) }
        val item = JsonObject().apply {
            mimeType = media.mimeType
            width = media.width
            height = media.height
            filePath = media.file.absolutePath
        }
        mutableList.add(item)
        _mediaList.value = mutableList
    }

    fun postMessage(mainId: String?, duplicateOf: String?, text: String) {
        // The media list may be null when nothing was added.
        repository.search(mainId, duplicateOf, text, _mediaList.value)
    }

    /**
     * Removes only the first match; with no match the LiveData is not set again. Unlike addMedia,
     * this changes the existing list in place and then sets it again.
     */
    fun removeMedia(media: JsonObject) {
        var mediaListValue = _mediaList.value
        var mediaIndex = -1

        // Match by server id, or by local key for items that were not uploaded yet
        mediaListValue?.let {
            for (i in 0 until it.size) {
                val element = it[i]
                if ((media.id != null && element.id == media.id)
                    || (media.localKey != null && element.localKey == media.localKey)) {
                    mediaIndex = i
                    break
                }
            }
        }

        if (mediaIndex >= 0) {
            mediaListValue?.removeAt(mediaIndex)
            _mediaList.value = mediaListValue
        }
    }
}
