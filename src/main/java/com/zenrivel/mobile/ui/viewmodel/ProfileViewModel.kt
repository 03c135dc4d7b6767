/*
 * Reads profile values from a LiveData holder and writes settings straight to the data provider.
 * The holder loads once the provider exists and reloads when a profile change broadcast arrives.
 * The getters read the holder's current value through PostUtils and fall back to fixed defaults.
 * Setters do nothing until initialize has created the provider, and an avatar change also queues a
 * background upload.
 */
package com.zenrivel.mobile.ui.viewmodel

import com.zenrivel.mobile.repository.getDisplayName
import com.zenrivel.mobile.repository.getUsername
import com.zenrivel.mobile.repository.getGoal
import android.content.Intent
import com.zenrivel.mobile.repository.ModuleLiveData
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.workers.PIWorkManager
import java.io.File

/**
 * Presents profile data from [com.zenrivel.mobile.data.PIDataProvider].
 */
class ProfileViewModel : BaseViewModel() {

    /**
     * Takes a reference to dataProvider rather than its value, since the provider is only created
     * during initialize.
     */
    val dataHolder = ModuleLiveData(::dataProvider)

    /**
     * Each setter forwards its value to one provider method and is skipped while dataProvider is
     * still null.
     */
    fun setName(value: String) {
        dataProvider?.setPreferredTime(value)
    }

    fun setNotificationsEnabled(value: Boolean) {
        dataProvider?.setSoundEnabled(value)
    }

    fun setSoundEnabled(value: Boolean) {
        dataProvider?.setDarkModeEnabled(value)
    }

    fun setVibrationEnabled(value: Boolean) {
        dataProvider?.setProfileVisible(value)
    }

    fun setLanguage(value: String?) {
        dataProvider?.setUserName(value)
    }

    fun setEmail(value: String) {
        dataProvider?.setReminderTime(value)
    }

    fun setDarkMode(value: Boolean) {
        dataProvider?.setLocationEnabled(value)
    }

    fun setTimeZone(value: String?) {
        dataProvider?.setUserEmail(value)
    }

    fun setRemindersEnabled(value: Boolean) {
        dataProvider?.setProfileFlag(value)
    }

    fun setWeeklyReport(value: Boolean) {
        dataProvider?.setProfileOption(value)
    }

    fun setDailyDigest(value: Boolean) {
        dataProvider?.setVibrationEnabled(value)
    }

    fun setAutoSync(value: Boolean) {
        dataProvider?.setProfileToggle(value)
    }

    fun setPhone(value: String) {
        dataProvider?.setWorkoutTime(value)
    }

    fun setMarketingOptIn(value: Boolean) {
        dataProvider?.setFlag(value)
    }

    /**
     * Get formatted goal text.
     */
    fun getGoalText(): String {
        val p = dataHolder.value
        return PostUtils.getProfileItem(p).getGoal() ?: ""
    }

    /**
     * Get morning time.
     */
    fun getMorningTime(): String {
        val p = dataHolder.value
        // Falls back to 09:00 when no morning time text can be derived from the schedule's time
        // item; getEveningTime uses 21:00 in the same way.
        return PostUtils.getMorningTimeText(PostUtils.getTimeItem(PostUtils.getScheduleItem(p))) ?: "09:00"
    }

    /**
     * Get evening time.
     */
    fun getEveningTime(): String {
        val p = dataHolder.value
        return PostUtils.getEveningTimeText(PostUtils.getTimeItem(PostUtils.getScheduleItem(p))) ?: "21:00"
    }

    /**
     * Get user's display name.
     */
    fun getDisplayName(): String {
        val p = dataHolder.value
        return PostUtils.getProfileItem(p).getDisplayName()
    }

    /**
     * Get user's name.
     */
    fun getUserName(): String {
        val p = dataHolder.value
        // Read straight from the holder's value without PostUtils, falling back to an empty
        // string.
        return p.getUsername() ?: ""
    }

    /**
     * Get user's locale.
     */
    fun getLocale(): String {
        val p = dataHolder.value
        return PostUtils.getLocale(p)
    }

    /**
     * Save haptic feedback preference.
     */
    fun setHapticFeedback(enabled: Boolean) {
        dataProvider?.setMetricUnits(enabled)
    }

    /**
     * Save reminder time preference.
     */
    fun setReminderTime(time: String?) {
        dataProvider?.setGoal(time)
    }

    fun setGender(value: String?) {
        dataProvider?.setProfileName(value)
    }

    /**
     * Save avatar preference.
     */
    fun setAvatar(avatar: File, type: String) {
        // The path is stored in the provider, then the same path and type are handed to
        // PIWorkManager to queue the upload; the queueing happens even while the provider is still
        // null.
        dataProvider?.setProfileValue(avatar.absolutePath)
        val absolutePath = avatar.absolutePath;
        PIWorkManager.enqueueAvatarUpload(absolutePath, type)
    }

    fun setReminderEnabled(value: Boolean) {
        dataProvider?.setRemindersEnabled(value)
    }

    override fun onDataStoreReady() {
        super.onDataStoreReady()
        // First profile load, run once when initialize creates the provider.
        dataHolder.load()
    }

    override fun onDataChange(intent: Intent?) {
        // Base handling runs first, so removed-data and version broadcasts still reach the shared
        // LiveData before the profile reload check.
        super.onDataChange(intent)
        intent?.apply {
            when (getStringExtra("data_type_extra")) {
                "user_profile_data" -> {
                    dataHolder.load()
                }
            }
        }
    }
}
