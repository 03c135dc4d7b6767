/*
 * Keeps a favorite-gym list loaded: it loads once the data store is ready and reloads when a
 * data-change broadcast names the favorite gym type, while edits go straight to the provider.
 */
package com.zenrivel.mobile.ui.viewmodel

import android.content.Intent
import com.zenrivel.mobile.repository.ItemLiveData

class FavoriteViewModel : BaseViewModel() {

    val favoriteStore = ItemLiveData(::dataProvider)

    /**
     * A null intent or any other data type leaves the list untouched.
     */
    override fun onDataChange2(intent: Intent?) {
        super.onDataChange2(intent)
        // Reload the favorites when the changed data is the favorite gym
        when (intent?.getStringExtra("data_type_extra")) {
            "favorite_gym_data_type" -> {
                favoriteStore.load()
            }
        }
    }

    override fun onDataStoreReady() {
        super.onDataStoreReady()
        favoriteStore.load()
    }

    fun removeFavorite(id: String) {
        dataProvider?.addFavoriteGym(id)
    }

    fun addFavorite(id: String) {
        dataProvider?.setFavoriteGym(id)
    }

    fun replaceFavorite(oldId: String, newId: String) {
        dataProvider?.replaceFavoriteGym(oldId, newId)
    }

}
