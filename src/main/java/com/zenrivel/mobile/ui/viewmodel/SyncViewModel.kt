/*
 * Runs a one-time user-data sync through WorkManager and exposes its progress as UpdateStatus.
 * startStartupSync posts UPDATING and enqueues unique work named "startup_sync". It then hands
 * subscribeObservableFunc both the WorkInfoObserver constructor and a callback that posts
 * COMPLETED. WorkInfoObserver follows the work's WorkInfo until a terminal state, then posts
 * VERSION_NOT_SUPPORTED or COMPLETED and detaches itself.
 */
package com.zenrivel.mobile.ui.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.zenrivel.mobile.util.subscribeObservableFunc
import com.zenrivel.mobile.workers.SyncUserDataWorker

class SyncViewModel : ViewModel() {
    private val workManager = WorkManager.getInstance()
    private val stateHolder = MutableLiveData<UpdateStatus>()
    val stateLiveData: LiveData<UpdateStatus> = stateHolder

    init {
        stateHolder.postValue(UpdateStatus.INIT)
    }

    fun startStartupSync() {
        stateHolder.postValue(UpdateStatus.UPDATING)
        subscribeObservableFunc(
            false,
            this::WorkInfoObserver ,
            {stateHolder.postValue(UpdateStatus.COMPLETED)}
        ) {
            val work = OneTimeWorkRequest.Builder(SyncUserDataWorker::class.java)
                .addTag("startup_sync")
                .build()
            // REPLACE cancels any unfinished work with the same name, and result.get() blocks
            // until WorkManager has accepted the request before its WorkInfo is looked up.
            workManager.enqueueUniqueWork("startup_sync", ExistingWorkPolicy.REPLACE, work).result.get()
            workManager.getWorkInfoByIdLiveData(work.id)
        }
    }

    /**
     * Building an instance starts observing at once, because the init block registers it forever.
     */
    private inner class WorkInfoObserver(private val infoData: LiveData<WorkInfo>) : Observer<WorkInfo> {
        init {
            infoData.observeForever(this)
        }
        override fun onChanged(info: WorkInfo?) {
            info?.apply {
                when (this.state) {
                    // CANCELLED and FAILED are reported as COMPLETED too, unless the output
                    // carries BR025. ENQUEUED, RUNNING and BLOCKED are ignored.
                    WorkInfo.State.CANCELLED,
                    WorkInfo.State.FAILED,
                    WorkInfo.State.SUCCEEDED -> {
                        val errorCode = this.outputData.getString("error_code")
                        // BR025 marks an app version the backend no longer supports
                        if (errorCode != null && errorCode == "BR025") {
                            stateHolder.postValue(UpdateStatus.VERSION_NOT_SUPPORTED)
                        }
                        else {
                            stateHolder.postValue(UpdateStatus.COMPLETED)
                        }
                        // Detaches after the first terminal state so the forever-observer stops
                        // receiving updates.
                        infoData.removeObserver(this@WorkInfoObserver)
                    }
                    else -> {}
                }
            }
        }
    }

}
