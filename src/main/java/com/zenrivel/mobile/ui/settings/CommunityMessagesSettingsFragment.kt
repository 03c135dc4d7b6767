/*
 * Shows four chat notification toggles and keeps them in step with the profile held by the
 * activity-scoped ProfileViewModel. A click on a row asks the view model to store the opposite of
 * its checkbox's current selected state. The checkbox itself is not changed on click; it is
 * redrawn when dataHolder emits a new profile JSON, whose settings, notifications and chat objects
 * supply the four selected flags. Clicks and the observer are wired in onViewCreated, after
 * onCreateView has inflated the layout that holds these ids.
 */
package com.zenrivel.mobile.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.repository.getSettings
import com.zenrivel.mobile.repository.getNotifications
import com.zenrivel.mobile.repository.getChat
import com.zenrivel.mobile.repository.isAnnouncementsNotificationEnabled
import com.zenrivel.mobile.repository.isDirectNotificationEnabled
import com.zenrivel.mobile.repository.isPodNotificationEnabled
import com.zenrivel.mobile.repository.isOtherNotificationEnabled
import com.zenrivel.mobile.ui.base.UIFragment
import com.zenrivel.mobile.ui.viewmodel.ProfileViewModel

class CommunityMessagesSettingsFragment : UIFragment() {

    private val messagesFromMyPodView by ViewHolder<View>(R.id.messages_from_my_pod_checkbox)
    private val directMessagesView by ViewHolder<View>(R.id.direct_messages_checkbox)
    private val announcementsView by ViewHolder<View>(R.id.announcements_checkbox)
    private val otherMessagesView by ViewHolder<View>(R.id.other_messages_checkbox)

    /**
     * Looked up again on every access. Because it is scoped to the activity, each fragment of that
     * activity gets the same instance, and it is null while the fragment has no activity.
     */
    private val settingsViewModel: ProfileViewModel?
        get() = activity?.let { ViewModelProviders.of(it).get(ProfileViewModel::class.java) }

    private val preferences by lazy {
        context?.let { UserPreferences(it.applicationContext) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.messages_from_my_pod)?.setOnClickListener {
            // A missing or unselected checkbox counts as false, so the request is true; a selected
            // one requests false.
            settingsViewModel?.setWeeklyReport(!(messagesFromMyPodView?.isSelected ?: false))
        }
        view.findViewById<View>(R.id.direct_messages)?.setOnClickListener {
            settingsViewModel?.setVibrationEnabled(!(directMessagesView?.isSelected ?: false))
        }
        view.findViewById<View>(R.id.announcements)?.setOnClickListener {
            settingsViewModel?.setHapticFeedback(!(announcementsView?.isSelected ?: false))
        }
        view.findViewById<View>(R.id.other_messages)?.setOnClickListener {
            settingsViewModel?.setRemindersEnabled(!(otherMessagesView?.isSelected ?: false))
        }

        // Bound to viewLifecycleOwner, so the observer stops when the view is destroyed and a
        // recreated view does not gain a second one.
        settingsViewModel?.dataHolder?.observe(viewLifecycleOwner, Observer<JsonObject> { profile ->
            val settings = profile.getSettings().getNotifications().getChat()
            messagesFromMyPodView?.isSelected = settings.isPodNotificationEnabled()
            directMessagesView?.isSelected = settings.isDirectNotificationEnabled()
            announcementsView?.isSelected = settings.isAnnouncementsNotificationEnabled()
            otherMessagesView?.isSelected = settings.isOtherNotificationEnabled()
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_community_messages_settings, container, false)
    }
}
