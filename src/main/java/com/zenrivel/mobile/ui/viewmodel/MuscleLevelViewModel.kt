/*
 * Loads a count, and in one case a name, for a single muscle level once the data provider exists,
 * and posts both to LiveData.
 */
package com.zenrivel.mobile.ui.viewmodel

import com.zenrivel.mobile.repository.getTitle
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zenrivel.mobile.repository.PostUtils

class MuscleLevelViewModel() : BaseViewModel() {

    private val mutableCountLive = MutableLiveData<Int>()
    private val mutableNameLive = MutableLiveData<String?>()
    private var levelIndex = 0
    private var dataType: String? = null

    val countLive: LiveData<Int> = mutableCountLive
    val nameLive: LiveData<String?> = mutableNameLive

    fun load(
        context: Context,
        levelIndex: Int,
        dataType: String?
    ) {
        // Stored before initialize because onDataStoreReady, which initialize calls only when it
        // first creates the provider, reads them; on later calls the provider already exists and
        // new arguments are not loaded.
        this.levelIndex = levelIndex
        this.dataType = dataType
        initialize(context)
    }

    override fun onDataStoreReady() {
        super.onDataStoreReady()
        when(dataType){
            "muscle_level" -> dataProvider?.loadMuscleCount(levelIndex, {
                mutableCountLive.postValue(it)
            })
            else -> {
                dataType?.let { type ->
                    dataProvider?.loadMuscleLevels(type, levelIndex, { list ->
                        mutableCountLive.postValue(list?.size ?: 0)
                        if((list?.size ?: 0) > 0) {
                            mutableNameLive.postValue(list?.get(0)?.getTitle())
                        }
                    })
                }
            }
        }
    }
}

/** The level-up screen's name for this view model. */
typealias LevelUpViewModel = MuscleLevelViewModel
