/*
 * Shared base for screen view models: initialize creates a data provider, a preferences client and
 * a change receiver, and calls a ready hook after each of the first two is created. Change
 * broadcasts flow through onDataChange2 into onDataChange, which subclasses extend. Two type
 * extras in those broadcasts become updates to the screen state and to a version-blocked flag. The
 * receiver is unregistered when the view model is cleared.
 */
package com.zenrivel.mobile.ui.viewmodel

import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zenrivel.mobile.repository.DataChangeReceiver
import com.zenrivel.mobile.data.PIDataProvider
import com.zenrivel.mobile.preferences.UserPreferences

open class BaseViewModel() : ViewModel() {

    private var dataSync: DataChangeReceiver? = null
    private val screenStateLive = MutableLiveData<RegistrationAction>()
    private val versionBlockedLive = MutableLiveData<Boolean>()

    init {
        // Seeded so that observers get INIT and false before any broadcast arrives.
        screenStateLive.value = RegistrationAction.INIT
        versionBlockedLive.value = false;

    }

    /**
     * UI state: screen records, global errors.
     */
    val screenState: LiveData<RegistrationAction> = screenStateLive

    val versionBlocked: LiveData<Boolean> = versionBlockedLive

    override fun onCleared() {
        super.onCleared()
        dataSync?.unregister()
    }

    /**
     * Each field is created only while it is still null, so repeated calls create nothing new and
     * each ready hook runs at most once; onDataStoreReady runs before apiClient exists.
     */
    open fun initialize(context: Context) {
        if (dataProvider == null) {
            dataProvider = PIDataProvider(context.applicationContext)
            onDataStoreReady()
        }
        if (apiClient == null) {
            apiClient = UserPreferences(context)
            onApiReady()
        }
        if(dataSync == null) {
            // Registered with the application context, which outlives this view model, so
            // onCleared must unregister it.
            dataSync = DataChangeReceiver(context.applicationContext, this::onDataChange2)
        }
    }

    open fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    protected open fun onDataStoreReady() {}

    protected open fun onApiReady() {}

    protected var dataProvider: PIDataProvider? = null
        private set

    protected var apiClient: UserPreferences? = null
        private set

    /** The receiver's hook; subclasses override either name. */
    protected open fun onDataChange2(intent: Intent?) = onDataChange(intent)

    protected open fun onDataChange(intent: Intent?) {
        intent?.let { data ->
            data.getStringExtra("data_type_extra")?.let {
                when (it) {
                    "data_removed" -> {
                        // postValue lets this run from the receiver callback on any thread; a
                        // data_removed broadcast sends the screen state to LOGIN.
                        screenStateLive.postValue(RegistrationAction.LOGIN)
                    }
                    "version_not_supported" -> {
                        versionBlockedLive.postValue(true)
                    }
                }
            }
        }
    }

    fun savePreference(prefKey: String?, prefValue: Boolean) {
        dataProvider?.refreshWithDefaults(prefKey, prefValue)
    }
}
