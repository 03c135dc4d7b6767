/*
 * Exposes a session loader and an avatar taken from the loaded user. Both loaders start once the
 * data store is ready, and the session is fetched again after any activity result.
 */
package com.zenrivel.mobile.ui.viewmodel

import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import com.zenrivel.mobile.repository.ModuleLiveData
import com.zenrivel.mobile.repository.ResultLoader
import com.zenrivel.mobile.repository.avatar

class DashboardViewModel : BaseViewModel() {
    private val sessionLoader = ResultLoader(this::dataProvider)
    private val userLoader = ModuleLiveData(this::dataProvider)
    /**
     * Emits again each time userLoader emits; a null user maps to a null avatar, so observers see
     * null rather than no update.
     */
    private val avatarUrl = Transformations.map(userLoader) { user ->
        user?.avatar
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.handleActivityResult(requestCode, resultCode, data)
        // Refetches whatever the request or result code is.
        sessionLoader.fetchResult()
    }

    override fun onDataStoreReady() {
        super.onDataStoreReady()
        sessionLoader.fetchResult()
        userLoader.load()
    }

    fun getSessionLoader() = sessionLoader
    fun getAvatarUrl(): LiveData<String?> = avatarUrl

}
