/*
 * Shows and edits the user's profile and schedule settings. The view model's dataHolder sends each
 * JsonObject to the observer set up in onCreate, which fills the text inputs, avatar, coach and
 * reflection times, and the visibility of the community fields. Tapping a time opens a picker, and
 * its result comes back through onTimeSet, which checks the time and passes it to the view model.
 * Photo picks return through onActivityResult. Text edits are written back only in onBackPressed,
 * by comparing the inputs with the view model's current values, and sign out clears local state
 * and restarts at WelcomeActivity.
 */
package com.zenrivel.mobile.ui.settings

import com.zenrivel.mobile.repository.getChatUsername
import com.zenrivel.mobile.repository.getWebSite
import com.zenrivel.mobile.repository.getAvatarUrl
import com.zenrivel.mobile.repository.getBio
import com.zenrivel.mobile.repository.getFirstName
import com.zenrivel.mobile.repository.getLastName
import com.zenrivel.mobile.repository.getReflectionTime
import com.zenrivel.mobile.repository.isCommunityPrivateProfile
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zenrivel.mobile.BuildConfig
import com.zenrivel.mobile.R
import com.zenrivel.mobile.calc.AppSettings
import com.zenrivel.mobile.community.PICommunityService
import com.zenrivel.mobile.media.PIMediaService
import com.zenrivel.mobile.repository.DataRepository
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.base.ViewModelActivity
import com.zenrivel.mobile.ui.binding.setAvatar
import com.zenrivel.mobile.ui.errors.ErrorDialogs
import com.zenrivel.mobile.ui.level.LevelUpPrefs
import com.zenrivel.mobile.ui.viewmodel.ProfileViewModel
import com.zenrivel.mobile.ui.welcome.WelcomeActivity
import com.zenrivel.mobile.util.PhotoPicker
import com.zenrivel.mobile.util.formatTime
import com.zenrivel.mobile.util.formatTimeAm
import com.zenrivel.mobile.util.parseTime
import com.zenrivel.mobile.util.toHours
import com.zenrivel.mobile.util.toMinutesPart
import com.google.gson.JsonObject
import io.reactivex.disposables.Disposable

class SettingsActivity : ViewModelActivity<ProfileViewModel>(), TimePickerDialogListener {

    /**
     * Each view is looked up lazily on first use, so none may be touched before setContentView in
     * onCreate. findViewById gives null for an id missing from the layout, hence the nullable
     * types and safe calls throughout.
     */
    private val toolbar: Toolbar? by lazy { findViewById<Toolbar>(R.id.toolbar) }
    private val firstNameInput: TextInputEditText? by lazy { findViewById<TextInputEditText>(R.id.first_name_input) }
    private val lastNameInput: TextInputEditText? by lazy { findViewById<TextInputEditText>(R.id.last_name_input) }
    private val nicknameInput: TextInputEditText? by lazy { findViewById<TextInputEditText>(R.id.community_nickname_input) }
    private val focusOfDayTimeView: TextView? by lazy { findViewById<TextView>(R.id.focus_of_the_day_time) }
    private val firstCoachTimeView: TextView? by lazy { findViewById<TextView>(R.id.first_coach_challenge_time) }
    private val secondCoachTimeView: TextView? by lazy { findViewById<TextView>(R.id.second_coach_challenge_time) }
    private val thirdCoachTimeView: TextView? by lazy { findViewById<TextView>(R.id.third_coach_challenge_time) }
    private val reflectionsTimeView: TextView? by lazy { findViewById<TextView>(R.id.reflections_time) }
    private val useLocalTimeSwitch: SwitchCompat? by lazy { findViewById<SwitchCompat>(R.id.use_local_time) }
    private val signOutView: View? by lazy { findViewById<View>(R.id.sign_out) }
    private val changePhotoView: View? by lazy { findViewById<View>(R.id.change_photo) }
    private val avatarView: ImageView? by lazy { findViewById<ImageView>(R.id.avatar) }
    private val websiteInput: TextInputEditText? by lazy { findViewById<TextInputEditText>(R.id.community_website_input) }
    private val bioInput: TextInputEditText? by lazy { findViewById<TextInputEditText>(R.id.community_bio_input) }
    private val websiteLayout: TextInputLayout? by lazy { findViewById<TextInputLayout>(R.id.community_website_input_layout) }
    private val bioLayout: TextInputLayout? by lazy { findViewById<TextInputLayout>(R.id.community_bio_input_layout) }
    private val messagesSection: View? by lazy { findViewById<View>(R.id.community_messages_section) }
    private val publicProfileTile: View? by lazy { findViewById<View>(R.id.public_profile_tile) }
    private val publicProfileSwitch: SwitchCompat? by lazy { findViewById<SwitchCompat>(R.id.public_profile) }

    /**
     * challengeTtlMinutes from this instance spaces the coach times and sets the minimum gap
     * before the reflection time.
     */
    private val preferences: AppSettings by lazy {
        com.zenrivel.mobile.calc.AppSettings.getInstance(this@SettingsActivity)
    }

    private val imagePicker: PhotoPicker by lazy {
        PhotoPicker(this@SettingsActivity)
    }

    /**
     * ViewModelProviders is asked on every access, but it hands back the same ProfileViewModel
     * instance for this activity, so repeated reads share state.
     */
    override val viewModel: ProfileViewModel get() {
        return ViewModelProviders.of(this@SettingsActivity).get(ProfileViewModel::class.java)
    }

    /**
     * kind is the value passed to showTimePicker: 3 comes from the first coach time and 4 from the
     * reflection time. Any other kind is ignored.
     */
    override fun onTimeSet(kind: Int, hours: Int, minutes: Int) {
        // time of day in millis, minutes rounded down to a multiple of 5
        val minutesNum = (hours * 60 + minutes / 5 * 5) * 60000L
        when (kind) {
            4 -> {
                // A reflection time is accepted only if it is at least three challenge lengths
                // after viewModel.getMorningTime(). For example, with a morning time of 09:00 and
                // challengeTtlMinutes of 60, 11:55 is rejected and 12:00 is accepted.
                if (minutesNum >= viewModel.getMorningTime().parseTime() + preferences.challengeTtlMinutes * 3 * 60000L) {
                    viewModel.setPhone(minutesNum.formatTime())
                } else {
                    ErrorDialogs.showErrorDialog(
                        supportFragmentManager,
                        "error_fragment_tag",
                        getString(R.string.hold_on),
                        getString(R.string.settings_reflection_error),
                        null,
                        getString(R.string.ok)
                    )
                }
            }
            // Example: 07:43 rounds to 07:40, giving (420 + 40) * 60000 = 27,600,000 ms, which
            // lies inside 18,000,000..36,000,000, so it is accepted. 10:03 rounds down to 10:00,
            // which is still accepted because the range includes its upper end.
            3 -> {
                // the first challenge has to be between 05:00 and 10:00
                if (minutesNum !in 18000000L..36000000L) {
                    ErrorDialogs.showErrorDialog(
                        supportFragmentManager,
                        "error_fragment_tag",
                        getString(R.string.hold_on),
                        getString(R.string.settings_first_coach_challenge_error),
                        null,
                        getString(R.string.ok)
                    )
                } else {
                    // The first challenge time goes to setName. setPhone then gets the later of
                    // two values: the first challenge plus three challenge lengths, or the current
                    // evening time. With challengeTtlMinutes 60, an 08:00 start and a 19:00
                    // evening time keeps 19:00, while a 10:00 start and a 12:30 evening time gives
                    // 13:00.
                    viewModel.setName(minutesNum.formatTime())
                    viewModel.setPhone(
                        maxOf(minutesNum + preferences.challengeTtlMinutes * 3 * 60000L,
                            viewModel.getEveningTime().parseTime()).formatTime()
                    )
                }
            }
        }
    }

    /**
     * The picker returns a nullable result for this request, and it is subscribed only when
     * non-null. On success the picked file and its MIME type go to viewModel.setAvatar and the
     * subscription disposes itself. On error a short toast is shown.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        imagePicker.onActivityResult(requestCode, resultCode, data)?.let {
            // Declared before subscribe so that the success callback can reach it through the
            // captured var.
            var subscription: Disposable? = null
            subscription = it.subscribe({
                viewModel.setAvatar(it.file, it.mimeType)
                subscription?.let { subscription ->
                    if (!subscription.isDisposed) {
                        subscription.dispose()
                    }
                }

            }, {
                Toast.makeText(this@SettingsActivity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
            })
        }
    }

    /**
     * Edits are saved only here, after the back navigation has started. Each trimmed input is
     * compared with the view model's current value and sent only when it differs.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        viewModel.getUserName().let {
            // Empty first or last names are skipped, so clearing those fields keeps the stored
            // value.
            firstNameInput?.text?.toString()?.trim()?.takeIf { it.isNotEmpty() && it != viewModel.getUserName() }?.let { name ->
                viewModel.setLanguage(name)
            }
        }
        viewModel.getLocale().let {
            lastNameInput?.text?.toString()?.trim()?.takeIf { it.isNotEmpty() && it != viewModel.getLocale() }?.let { timeZone ->
                viewModel.setTimeZone(timeZone)
            }
        }
        // Bio and website have no emptiness check, so clearing either sends an empty string
        // whenever the stored value was not empty.
        bioInput?.text?.toString()?.trim()?.takeIf { it != viewModel.getGoalText() }?.let { bio ->
            viewModel.setReminderTime(bio)
        }
        websiteInput?.text?.toString()?.trim()?.takeIf { it != viewModel.getDisplayName() }?.let { website ->
            viewModel.setGender(website)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the keyboard hidden on entry. Together with toolbar.requestFocus below, this means
        // no text field starts focused.
        this@SettingsActivity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        setContentView(R.layout.activity_settings)
        // The up arrow goes through onBackPressed, so toolbar navigation also saves edits.
        toolbar?.setNavigationOnClickListener { onBackPressed() }
        toolbar?.requestFocus()

        focusOfDayTimeView?.text = "00:00".parseTime().formatTimeAm()
        // Level prefs are cleared before signOut is called.
        signOutView?.setOnClickListener {
            LevelUpPrefs.getInstance(this@SettingsActivity).clear()
            // The rest of the teardown runs in the callback given to signOut. The flags clear the
            // whole task so that back cannot return here, and they keep the welcome screen out of
            // recents. The community and media services are then stopped.
            DataRepository(this@SettingsActivity).signOut(this@SettingsActivity) {
                finishAndRemoveTask()
                startActivity(Intent(this@SettingsActivity, WelcomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS))
                PICommunityService.disconnect(this@SettingsActivity)
                PIMediaService.stop(this@SettingsActivity)
            }
        }
        changePhotoView?.setOnClickListener {
            imagePicker.launchPicker()
        }
        // initialize is called before observing. observe ties the observer to this activity's
        // lifecycle, so onChanged runs on each new value while the activity is at least started.
        viewModel.initialize(this@SettingsActivity)
        viewModel.dataHolder.observe(this@SettingsActivity, object : Observer<JsonObject> {
            override fun onChanged(t: JsonObject) {
                with(t) {
                    firstNameInput?.setText(this.getFirstName())
                    lastNameInput?.setText(this.getLastName())
                    nicknameInput?.setText(this.getChatUsername())
                    avatarView?.setAvatar(this.getAvatarUrl())
                    // The coach and reflection rows get new text and click handlers only when a
                    // schedule is found.
                    PostUtils.getChallengeSchedule(PostUtils.getCurrentSchedule(this))?.let { schedule ->
                        val baseTime = (PostUtils.getFirstCoachTime(schedule) ?: "09:00").parseTime()
                        val delta = preferences.challengeTtlMinutes * 60000L
                        // The three coach times are spaced one challenge length apart, starting
                        // from the first, which falls back to 09:00. With a base of 09:00 and
                        // challengeTtlMinutes of 90, they read 09:00, 10:30 and 12:00.
                        listOf(firstCoachTimeView, secondCoachTimeView, thirdCoachTimeView).forEachIndexed { index, view ->
                            view?.text = (baseTime + index * delta).formatTimeAm()
                        }
                        // Only the first coach time opens a picker, with kind 3, because the other
                        // two follow from it.
                        firstCoachTimeView?.setOnClickListener {
                            showTimePicker(supportFragmentManager, "time_picker_tag", 3, baseTime.toHours(), baseTime.toMinutesPart())
                        }
                        // Falls back to 21:00 when the schedule has no reflection time. Tapping
                        // opens the picker with kind 4 at the shown time.
                        val reflectionsTime = (schedule.getReflectionTime() ?: "21:00").parseTime()
                        reflectionsTimeView?.text = reflectionsTime.formatTimeAm()
                        reflectionsTimeView?.setOnClickListener {
                            showTimePicker(supportFragmentManager, "time_picker_tag", 4, reflectionsTime.toHours(), reflectionsTime.toMinutesPart())
                        }
                    }
                    // The local-time switch is shown and wired only in dev builds. Other builds
                    // hide it along with its title and the debug header.
                    if (BuildConfig.DEV_BUILD) {
                        useLocalTimeSwitch?.isChecked = PostUtils.usesLocalTime(this)
                        useLocalTimeSwitch?.setOnCheckedChangeListener { _, isChecked -> viewModel.setMarketingOptIn(isChecked) }
                    } else {
                        useLocalTimeSwitch?.visibility = View.GONE
                        findViewById<View>(R.id.use_local_time_title)?.visibility = View.GONE
                        findViewById<View>(R.id.debug_header)?.visibility = View.GONE
                    }
                    bioInput?.setText(PostUtils.getProfile(this).getBio())
                    websiteInput?.setText(PostUtils.getProfile(this).getWebSite())
                    // The listener is removed before isChecked is set, so refilling from new data
                    // does not call setDailyDigest, and jumpDrawablesToCurrentState skips the
                    // toggle animation. The switch shows public when the profile is not marked
                    // private, and a user change passes the inverse to setDailyDigest.
                    publicProfileSwitch?.setOnCheckedChangeListener(null)
                    publicProfileSwitch?.isChecked = !PostUtils.getProfile(this).isCommunityPrivateProfile()
                    publicProfileSwitch?.jumpDrawablesToCurrentState()
                    publicProfileSwitch?.setOnCheckedChangeListener { _, isChecked -> viewModel.setDailyDigest(!isChecked) }
                    // Bio, website, the public-profile tile and the switch are shown only for a
                    // public profile, while the messages section is shown only otherwise.
                    val isPublic = PostUtils.isPublic(PostUtils.getProfile(this))
                    bioLayout?.visibility = if (isPublic) View.VISIBLE else View.GONE
                    websiteLayout?.visibility = if (isPublic) View.VISIBLE else View.GONE
                    messagesSection?.visibility = if (isPublic) View.GONE else View.VISIBLE
                    publicProfileTile?.visibility = if (isPublic) View.VISIBLE else View.GONE
                    publicProfileSwitch?.visibility = if (isPublic) View.VISIBLE else View.GONE
                }
                // Runs after every refill, so a name field the user had focused loses focus once
                // new data arrives.
                firstNameInput?.clearFocus()
                lastNameInput?.clearFocus()
            }
        })
    }
}
