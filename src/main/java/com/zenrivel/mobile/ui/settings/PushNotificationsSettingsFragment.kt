/*
 * Shows the push notification toggles and a focus-of-the-day reminder time, and edits them through
 * the activity-scoped ProfileViewModel. A row click sends the inverse of its checkbox's selected
 * state to the view model. The checkboxes, the time label and the community row's visibility
 * change only when SettingsObserver receives a profile from dataHolder. Tapping the time label
 * opens TimePickerFragment in this fragment's child fragment manager, so the chosen time returns
 * through onTimeSet, which formats it as a string for the view model.
 */
package com.zenrivel.mobile.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.getCommunity
import com.zenrivel.mobile.repository.isChallengeNotificationEnabled
import com.zenrivel.mobile.repository.isChallengeExpirationNotificationEnabled
import com.zenrivel.mobile.repository.isCommunityNotificationEnabled
import com.zenrivel.mobile.repository.isCommunityEnabled
import com.zenrivel.mobile.repository.isFocusOfTheDayNotificationEnabled
import com.zenrivel.mobile.repository.isReflectionNotificationEnabled
import com.zenrivel.mobile.repository.getSettings
import com.zenrivel.mobile.repository.getNotifications
import com.zenrivel.mobile.repository.getFocusOfTheDayNotificationTime
import com.zenrivel.mobile.ui.base.UIFragment
import com.zenrivel.mobile.ui.viewmodel.ProfileViewModel
import com.zenrivel.mobile.util.formatTime
import com.zenrivel.mobile.util.formatTimeAm
import com.zenrivel.mobile.util.parseTime
import com.zenrivel.mobile.util.toHours
import com.zenrivel.mobile.util.toMinutesPart

class PushNotificationsSettingsFragment : UIFragment(), TimePickerDialogListener {

    private companion object {
        const val TIME_PICKER_TAG = "time_picker_tag"
    }

    private val focusOfTheDayView by ViewHolder<View>(R.id.focus_of_the_day_checkbox)
    private val focusOfTheDayNotificationTimeView by ViewHolder<TextView>(R.id.focus_of_the_day_time)
    private val coachChallengeView by ViewHolder<View>(R.id.coach_challenge_checkbox)
    private val coachChallengeExpirationView by ViewHolder<View>(R.id.coach_challenge_expiration_checkbox)
    private val reflectionsView by ViewHolder<View>(R.id.reflections_checkbox)
    private val communityView by ViewHolder<View>(R.id.community_checkbox)

    private val settingsViewModel: ProfileViewModel?
        get() = activity?.let { ViewModelProviders.of(it).get(ProfileViewModel::class.java) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Value a checkbox takes when its row is clicked.
        val selectionToggle: (View?) -> Boolean = { it?.isSelected != true }

        view.findViewById<View>(R.id.focus_of_the_day)?.setOnClickListener {
            // selectionToggle gives true for a null view, since null != true, and for an
            // unselected one; only a selected checkbox yields false.
            settingsViewModel?.setDarkMode(selectionToggle.invoke(focusOfTheDayView))
        }
        view.findViewById<View>(R.id.coach_challenge)?.setOnClickListener {
            settingsViewModel?.setNotificationsEnabled(selectionToggle.invoke(coachChallengeView))
        }
        view.findViewById<View>(R.id.coach_challenge_expiration)?.setOnClickListener {
            settingsViewModel?.setReminderEnabled(selectionToggle.invoke(coachChallengeExpirationView))
        }
        view.findViewById<View>(R.id.reflections)?.setOnClickListener {
            settingsViewModel?.setAutoSync(selectionToggle.invoke(reflectionsView))
        }
        view.findViewById<View>(R.id.community)?.setOnClickListener {
            settingsViewModel?.setSoundEnabled(selectionToggle.invoke(communityView))
        }

        val localFragment = this@PushNotificationsSettingsFragment

        // Create observer instance (named class) and pass references.
        val observer = SettingsObserver(localFragment, view)

        settingsViewModel?.dataHolder?.observe(viewLifecycleOwner, observer)
    }

    private class SettingsObserver(
        private val fragment: PushNotificationsSettingsFragment,
        private val rootView: View
    ) : Observer<JsonObject> {
        /**
         * Keeps the notifications object from the emission that created it, and opens the picker
         * with request code 1.
         */
        private class TimeClickListener(
            private val settings: JsonObject,
            private val observer: SettingsObserver
        ) : View.OnClickListener {
            override fun onClick(v: View?) {
                // If no time is stored, the click does nothing; otherwise the parsed value is
                // split into hours and minutes for the picker's start position.
                settings.getFocusOfTheDayNotificationTime()?.let {
                    val millis = it.parseTime()
                    val fm = observer.fragment.childFragmentManager
                    // showTimePicker does nothing while a dialog tagged TIME_PICKER_TAG is still
                    // in the child fragment manager, so repeated taps open one picker.
                    showTimePicker(fm, TIME_PICKER_TAG, 1, millis.toHours(), millis.toMinutesPart())
                }
            }
        }

        override fun onChanged(profile: JsonObject?) {
            profile.getSettings().getNotifications()?.let {
                fragment.focusOfTheDayView?.isSelected = it.isFocusOfTheDayNotificationEnabled()
                fragment.coachChallengeView?.isSelected = it.isChallengeNotificationEnabled()
                fragment.coachChallengeExpirationView?.isSelected = it.isChallengeExpirationNotificationEnabled()
                fragment.reflectionsView?.isSelected = it.isReflectionNotificationEnabled()
                fragment.communityView?.isSelected = it.isCommunityNotificationEnabled()
                // Read after focusOfTheDayView was set above, so the label is enabled only when
                // focus of the day is on, and disabled if that checkbox view is missing.
                fragment.focusOfTheDayNotificationTimeView?.isEnabled =
                    fragment.focusOfTheDayView?.isSelected == true
                fragment.focusOfTheDayNotificationTimeView?.text =
                    it.getFocusOfTheDayNotificationTime()?.let { time -> time.parseTime().formatTimeAm() }
                // Each emission replaces the listener, so a tap uses the notifications object from
                // the latest emission that had one.
                fragment.focusOfTheDayNotificationTimeView?.setOnClickListener(TimeClickListener(it, this))
            }
            // Runs even when notifications is null, so the community row's visibility follows the
            // community object on every emission.
            rootView.findViewById<View>(R.id.community)?.visibility =
                if (profile.getCommunity().isCommunityEnabled()) View.VISIBLE else View.GONE
        }
    }

    override fun onTimeSet(requestCode: Int, hourOfDay: Int, minute: Int) {
        // Converts the picked time to milliseconds since midnight: 7:30 gives (7*60+30)*60*1000 =
        // 27,000,000 ms, and formatTime turns that into the string passed to the view model.
        // requestCode is not used here.
        val timeMillis = (hourOfDay * 60 + minute) * 60 * 1000L
        settingsViewModel?.setEmail(timeMillis.formatTime())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_push_notifications_settings, container, false)
    }
}
