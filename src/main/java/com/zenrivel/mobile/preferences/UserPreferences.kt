/*
 * Keeps the user's profile, notification settings, power points and auth tokens in a private
 * SharedPreferences file named "user", and converts them to and from Gson JSON objects. Setters
 * that go through setProperty write the value and, when asked, add its key to the dirty_properties
 * set and clear is_synced in the same editor. buildDirtyProfile turns that set into a partial JSON
 * patch, while buildFullProfile emits the whole state it knows regardless of the set. saveProfile
 * and the two power-saving methods overwrite local values from JSON without touching the dirty
 * set, and setSynced(true) is what clears it.
 */
package com.zenrivel.mobile.preferences

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenrivel.mobile.BuildConfig
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.*
import java.util.Calendar
import java.util.Locale

/**
 * Every accessor reads or writes the same SharedPreferences instance, so values written with apply
 * are visible to the getters right away in this process, before the disk write finishes.
 */
class UserPreferences(context: Context) {

    /**
     * Single backing store for everything here; clearAll wipes it entirely.
     */
    private val prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE)

    /**
     * Copies six point counters from the log's earned points into keys built by powerPointsKey. A
     * missing counter is stored as 0, so getPowerPoints cannot tell an absent value from a real
     * zero. All six puts share one editor and land with a single apply.
     */
    fun savePowerPoints(log: JsonObject) {
        val e = prefs.edit()
        val st = log.getEarnedPoints()
        e.putInt(powerPointsKey("saboteur_buster"), st.getSaboteurBusterPoints() ?: 0)
        val s = st.getSagePowers()
        e.putInt(powerPointsKey("explore"), s.getExplorePoints() ?: 0)
        e.putInt(powerPointsKey("innovate"), s.getInnovatePoints() ?: 0)
        e.putInt(powerPointsKey("activate"), s.getActivatePoints() ?: 0)
        e.putInt(powerPointsKey("empathize"), s.getEmpathizePoints() ?: 0)
        e.putInt(powerPointsKey("navigate"), s.getNavigatePoints() ?: 0)
        e.apply()
    }

    /**
     * Maps the stored first saboteur to a string resource id: null when none is stored, and -1
     * when the stored value is not one of the nine names listed in getSaboteurStringRes.
     */
    val firstTopSaboteurResId: Int?
        get() = firstTopSaboteur?.let { getSaboteurStringRes(it) }

    /** Builds a profile patch holding only the properties changed since the last sync. */
    fun buildDirtyProfile(): JsonObject {
        val p = JsonObject()
        // The set stays stored until setSynced(true) removes it, so two calls without that in
        // between return patches built from the same keys.
        val dirty = getDirtyProperties()
        if (dirty.contains("first_name")) p.setFirstName(firstName)
        if (dirty.contains("last_name")) p.setLastName(lastName)
        if (dirty.contains("goal")) p.setGoal(goal)
        if (dirty.contains("avatar")) p.setAvatar(avatar)
        // This block replaces the patch's settings object outright, so it has to run before the
        // chat and notification helpers below, which merge into whatever settings the patch
        // already holds; in the other order it would drop their fields. Example: dirty
        // {challenge_time, pod_notification_enabled} yields settings.notifications holding
        // challenge_time plus chat.pod_notification_enabled.
        if (dirty.contains("challenge_time") || dirty.contains("reflection_time")) {
            val n = JsonObject()
            val r = JsonObject()
            if (dirty.contains("challenge_time")) r.setChallengeTime(challengeTime)
            if (dirty.contains("reflection_time")) r.setReflectionTime(reflectionTime)
            n.setNotifications(r)
            p.setSettings(n)
        }
        // Each helper reads the nested objects already on p and writes them back, so several dirty
        // chat toggles accumulate in one chat object instead of replacing each other.
        if (dirty.contains("direct_notification_enabled")) {
            UpdateChatProperties.apply(p) { n -> n.setDirectNotificationEnabled(isDirectNotificationEnabled) }
        }
        if (dirty.contains("pod_notification_enabled")) {
            UpdateChatProperties.apply(p) { n -> n.setPodNotificationEnabled(isPodNotificationEnabled) }
        }
        if (dirty.contains("announcements_notification_enabled")) {
            UpdateChatProperties.apply(p) { n -> n.setAnnouncementsNotificationEnabled(isAnnouncementsNotificationEnabled) }
        }
        if (dirty.contains("other_notification_enabled")) {
            UpdateChatProperties.apply(p) { n -> n.setOtherNotificationEnabled(isOtherNotificationEnabled) }
        }
        // Notification-level toggles land in the same notifications object as challenge_time,
        // reflection_time and chat.
        if (dirty.contains("focus_of_the_day_notification_enabled")) {
            UpdateNotificationProperties.apply(p) { n -> n.setFocusOfTheDayNotificationEnabled(isFocusOfTheDayNotificationEnabled) }
        }
        if (dirty.contains("challenge_notification_enabled")) {
            UpdateNotificationProperties.apply(p) { n -> n.setChallengeNotificationEnabled(isChallengeNotificationEnabled) }
        }
        if (dirty.contains("community_notification_enabled")) {
            UpdateNotificationProperties.apply(p) { n -> n.setCommunityNotificationEnabled(isCommunityNotificationEnabled) }
        }
        if (dirty.contains("challenge_expiration_notification_enabled")) {
            UpdateNotificationProperties.apply(p) { n -> n.setChallengeExpirationNotificationEnabled(isChallengeExpirationNotificationEnabled) }
        }
        if (dirty.contains("reflection_notification_enabled")) {
            UpdateNotificationProperties.apply(p) { n -> n.setReflectionNotificationEnabled(isReflectionNotificationEnabled) }
        }
        if (dirty.contains("focus_of_the_day_notification_time")) {
            UpdateNotificationProperties.apply(p) { n -> n.setFocusOfTheDayNotificationTime(focusOfTheDayNotificationTime) }
        }
        // The whole current list is sent, not a change; when no favorites are stored the patch
        // carries an empty array.
        if (dirty.contains("favorite_gym_items")) {
            val l = JsonArray()
            getFavoriteGymItems()?.forEach {
                l.add(it)
            }
            p.setFavoriteGymItems(l)        }
        if (dirty.contains("first_top_saboteur")) p.setFirstTopSaboteur(firstTopSaboteur)
        if (dirty.contains("second_top_saboteur")) p.setSecondTopSaboteur(secondTopSaboteur)
        if (dirty.contains("firebase_token")) p.setFirebaseToken(firebaseToken)
        // Community fields merge into one community object, just as the chat ones do.
        if (dirty.contains("web_site")) UpdateCommunityProperties.apply(p) { n -> n.setWebSite(webSite) }
        if (dirty.contains("bio")) UpdateCommunityProperties.apply(p) { n -> n.setBio(bio) }
        if (dirty.contains("community_private_profile")) UpdateCommunityProperties.apply(p) { n -> n.setCommunityPrivateProfile(isCommunityPrivateProfile) }
        // The device time zone id is added on every call, so even with an empty dirty set the
        // patch is not empty.
        val timeZone = Calendar.getInstance().timeZone
        p.setTimezone(timeZone.id)
        return p
    }
    /**
     * Plain write that leaves dirty_properties and is_synced untouched; used for values such as
     * the tokens, avatar_local and the debug flag.
     */
    private inline fun setPrefModified(key: String, editorApply: SharedPreferences.Editor.() -> Unit) {
        prefs.edit().apply(editorApply).apply()
    }
    private val isSaboteurBusterTabUnlocked: Boolean
        get() = prefs.getBoolean("saboteur_buster_tab_unlocked", false)

    /**
     * Emits the full stored state regardless of the dirty set, with the same nesting saveProfile
     * reads: settings.notifications.chat and community.
     */
    fun buildFullProfile(): JsonObject {
        val p = JsonObject()
        p.setFirstName(firstName)
        p.setLastName(lastName)
        p.setChatUsername(chatUsername)
        p.setUserId(userId)
        // A locally stored avatar takes priority over the synced avatar whenever it is non-null.
        p.setAvatar(avatarLocal ?: avatar)
        p.setGroupProgramStartDay(groupProgramStartDay)
        p.setLogin(getLogin())
        p.setGoal(goal)
        p.setFirstTopSaboteur(firstTopSaboteur)
        p.setSecondTopSaboteur(secondTopSaboteur)
        p.setUnlockedTabs(JsonObject().apply {
            setSagePowerTabUnlocked(isSagePowerTabUnlocked)
            setSaboteurBusterTabUnlocked(isSaboteurBusterTabUnlocked)
        })
        p.setSaboteursAssessment(saboteursAssessment)
        p.setSettings(JsonObject().apply {
            setNotifications(JsonObject().apply {
                setFocusOfTheDayNotificationTime(focusOfTheDayNotificationTime)
                setFocusOfTheDayNotificationEnabled(isFocusOfTheDayNotificationEnabled)
                setChallengeTime(challengeTime)
                setChallengeNotificationEnabled(isChallengeNotificationEnabled)
                setChallengeExpirationNotificationEnabled(isChallengeExpirationNotificationEnabled)
                setReflectionTime(reflectionTime)
                setReflectionNotificationEnabled(isReflectionNotificationEnabled)
                setCommunityNotificationEnabled(isCommunityNotificationEnabled)
                setChat(JsonObject().apply {
                    setDirectNotificationEnabled(isDirectNotificationEnabled)
                    setPodNotificationEnabled(isPodNotificationEnabled)
                    setAnnouncementsNotificationEnabled(isAnnouncementsNotificationEnabled)
                    setOtherNotificationEnabled(isOtherNotificationEnabled)
                })
            })
        })

        p.setDebugUseLocalTime(isDebugUseLocalTime)
        p.setSaboteurSelectionRequired(saboteurSelectionRequired)
        p.setSaboteurSelectionTriggeredAt(saboteurSelectionTriggeredAt)

        p.setCommunity(
            JsonObject().apply {
            setBio(bio)
            setWebSite(webSite)
            setCommunityEnabled(isCommunityEnabled)
            setProfilePostingAvailable(isProfilePostingAvailable)
            setAllCommunityFeedsAvailable(isAllCommunityFeedsAvailable)
            setCommunityPrivateProfile(isCommunityPrivateProfile)
        })
        return p
    }
    private val isSagePowerTabUnlocked: Boolean
        get() = prefs.getBoolean("sage_power_tab_unlocked", false)
    private val isAllCommunityFeedsAvailable: Boolean
        get() = prefs.getBoolean("is_all_community_feeds_available", false)
    private val isCommunityEnabled: Boolean
        get() = prefs.getBoolean("is_community_enabled", false)

    /**
     * Filled only by saveProfile; this class offers no setter for it.
     */
    val userId: String?
        get() = prefs.getString("user_id", null)
    val groupProgramStartDay: String?
        get() = prefs.getString("group_program_start_day", null)
    private fun getLogin() = prefs.getString("login", null)

    val isProfilePostingAvailable: Boolean
        get() = prefs.getBoolean("is_profile_posting_available", false)

    /**
     * Unknown values fall through to -1 rather than null, so both ResId properties return -1 for
     * them.
     */
    private fun getSaboteurStringRes(value: String) = when (value) {
        "hyper_achiever" -> R.string.hyper_achiever
        "stickler" -> R.string.stickler
        "pleaser" -> R.string.pleaser
        "hyper_vigilant" -> R.string.hyper_vigilant
        "restless" -> R.string.restless
        "hyper_rational" -> R.string.hyper_rational
        "victim" -> R.string.victim
        "controller" -> R.string.controller
        "avoider" -> R.string.avoider
        else -> -1
    }

    /**
     * An absent key yields an empty set. The returned set is not modified in place, which is why
     * markDirty builds a new one with plus.
     */
    private fun getDirtyProperties(): Set<String> {
        return prefs.getStringSet("dirty_properties", mutableSetOf()) ?: mutableSetOf()
    }

    private fun markDirty(
        editor: SharedPreferences.Editor,
        property: String
    ): SharedPreferences.Editor {
        // Set plus creates a fresh set and duplicates collapse: {goal} plus goal stays {goal},
        // {goal} plus bio becomes {goal, bio}. The put goes into the caller's editor, so it
        // commits together with the value itself.
        editor.putStringSet("dirty_properties", getDirtyProperties() + property)
        return editor
    }

    private fun powerPointsKey(powerName: String): String {
        // Locale.US keeps the key text independent of the device locale; explore becomes
        // explore_power_points.
        return String.format(Locale.US, "%s_power_points", powerName)
    }

    /**
     * Always false outside dev builds, whatever is stored; in dev builds it reads true until
     * something writes false.
     */
    var isDebugUseLocalTime: Boolean
        get() = BuildConfig.DEV_BUILD && prefs.getBoolean("debug_use_local_time", BuildConfig.DEV_BUILD)
        set(value) {
            setPrefModified("debug_use_local_time") {
                putBoolean(
                    "debug_use_local_time", value
                )
            }
        }

    /**
     * Setting the name marks first_name dirty and clears is_synced in the same write.
     */
    var firstName: String?
        get() = prefs.getString("first_name", null)
        set(value) {
            setProperty("first_name", setAsDirty = true, markUnsynced = true) {
                putString(
                    "first_name", value
                )
            }
        }

    var lastName: String?
        get() = prefs.getString("last_name", null)
        set(value) {
            setProperty("last_name", setAsDirty = true, markUnsynced = true) { putString("last_name", value) }
        }

    var avatar: String?
        get() = prefs.getString("avatar", null)
        set(value) {
            // Marked dirty but, unlike the name fields, leaves is_synced as it is.
            setProperty("avatar", setAsDirty = true) { putString("avatar", value) }
        }

    /**
     * Its setter does not mark it dirty, so buildDirtyProfile does not send it, yet
     * buildFullProfile prefers it over avatar.
     */
    var avatarLocal: String?
        get() = prefs.getString("avatar_local", null)
        set(value) {
            setPrefModified("avatar_local") { putString("avatar_local", value) }
        }

    var goal: String?
        get() = prefs.getString("goal", null)
        set(value) {
            setProperty("goal", setAsDirty = true, markUnsynced = true) {
                putString(
                    "goal", value
                )
            }
        }

    val chatUsername: String?
        get() = prefs.getString("chat_username", null)

    /**
     * Stored as JSON text and parsed on every read, so each get returns a new object; changes to
     * it persist only when it is assigned back. Assigning null removes the key.
     */
    var saboteursAssessment: JsonObject?
        get() {
            return prefs.getString("saboteurs_assessment", null)?.let {
                PostUtils.gson.fromJson(it, JsonObject::class.java)
            }
        }
        set(value) {
            setPrefModified("saboteurs_assessment") { putString("saboteurs_assessment", value?.toString()) }
        }

    /**
     * Chat and notification toggles read true when never written, and their setters mark dirty
     * without clearing is_synced.
     */
    var isDirectNotificationEnabled: Boolean
        get() = prefs.getBoolean("direct_notification_enabled", true)
        set(value) {
            setProperty("direct_notification_enabled", setAsDirty = true) {
                putBoolean(
                    "direct_notification_enabled", value
                )
            }
        }

    var isPodNotificationEnabled: Boolean
        get() = prefs.getBoolean("pod_notification_enabled", true)
        set(value) {
            setProperty("pod_notification_enabled", setAsDirty = true) {
                putBoolean(
                    "pod_notification_enabled", value
                )
            }
        }

    var isAnnouncementsNotificationEnabled: Boolean
        get() = prefs.getBoolean("announcements_notification_enabled", true)
        set(value) {
            setProperty("announcements_notification_enabled", setAsDirty = true) {
                putBoolean(
                    "announcements_notification_enabled", value
                )
            }
        }

    var isOtherNotificationEnabled: Boolean
        get() = prefs.getBoolean("other_notification_enabled", true)
        set(value) {
            setProperty("other_notification_enabled", setAsDirty = true) {
                putBoolean(
                    "other_notification_enabled", value
                )
            }
        }

    var isCommunityNotificationEnabled: Boolean
        get() = prefs.getBoolean("community_notification_enabled", true)
        set(value) {
            setProperty("community_notification_enabled", setAsDirty = true) {
                putBoolean(
                    "community_notification_enabled", value
                )
            }
        }

    var isChallengeNotificationEnabled: Boolean
        get() = prefs.getBoolean("challenge_notification_enabled", true)
        set(value) {
            setProperty("challenge_notification_enabled", setAsDirty = true) {
                putBoolean(
                    "challenge_notification_enabled", value
                )
            }
        }

    var isChallengeExpirationNotificationEnabled: Boolean
        get() = prefs.getBoolean("challenge_expiration_notification_enabled", true)
        set(value) {
            setProperty("challenge_expiration_notification_enabled", setAsDirty = true) {
                putBoolean(
                    "challenge_expiration_notification_enabled", value
                )
            }
        }

    var isReflectionNotificationEnabled: Boolean
        get() = prefs.getBoolean("reflection_notification_enabled", true)
        set(value) {
            setProperty("reflection_notification_enabled", setAsDirty = true) {
                putBoolean(
                    "reflection_notification_enabled", value
                )
            }
        }

    var isFocusOfTheDayNotificationEnabled: Boolean
        get() = prefs.getBoolean("focus_of_the_day_notification_enabled", true)
        set(value) {
            setProperty("focus_of_the_day_notification_enabled", setAsDirty = true) {
                putBoolean(
                    "focus_of_the_day_notification_enabled", value
                )
            }
        }

    /**
     * Times are stored as strings; an absent key gives the default shown here, 07:00, and likewise
     * 09:00 for challenge time and 21:00 for reflection time.
     */
    var focusOfTheDayNotificationTime: String
        get() = prefs.getString("focus_of_the_day_notification_time", "07:00") ?: "07:00"
        set(value) {
            setProperty(
                "focus_of_the_day_notification_time",
                setAsDirty = true
            ) { putString("focus_of_the_day_notification_time", value) }
        }

    /**
     * Unlike the focus time, changing this also clears is_synced.
     */
    var challengeTime: String
        get() = prefs.getString("challenge_time", "09:00") ?: "09:00"
        set(value) {
            setProperty(
                "challenge_time",
                setAsDirty = true,
                markUnsynced = true
            ) {
                putString(
                    "challenge_time", value
                )
            }
        }

    var reflectionTime: String
        get() = prefs.getString("reflection_time", "21:00") ?: "21:00"
        set(value) {
            setProperty("reflection_time", setAsDirty = true, markUnsynced = true) {
                putString(
                    "reflection_time", value
                )
            }
        }

    /**
     * The positional true is setAsDirty; markUnsynced keeps its false default, as for bio.
     */
    var webSite: String?
        get() = prefs.getString("web_site", null)
        set(value) {
            setProperty("web_site", true) { putString("web_site", value) }
        }

    /**
     * Both tokens are written without dirty tracking; hasAuthSession requires both to be non-null.
     */
    var token: String?
        get() = prefs.getString("token", null)
        set(value) {
            setPrefModified("token") { putString("token", value) }
        }

    var refreshToken: String?
        get() = prefs.getString("refresh_token", null)
        set(value) {
            setPrefModified("refresh_token") { putString("refresh_token", value) }
        }

    // Writes a value, optionally recording the key for the next sync and clearing the synced flag.
    private inline fun setProperty(
        prop: String,
        setAsDirty: Boolean,
        markUnsynced: Boolean = false,
        editorApply: SharedPreferences.Editor.() -> Unit
    ) {
        // One editor carries the dirty marker, the is_synced flag and the value, and a single
        // apply commits them together, so a reader does not see the new value without its dirty
        // marker.
        prefs.edit().run {
            if (setAsDirty) {
                markDirty(this, prop)
            }
            if (markUnsynced) {
                putBoolean("is_synced", false)
            }
            editorApply()
            apply()
        }
    }

    var bio: String?
        get() = prefs.getString("bio", null)
        set(value) {
            setProperty("bio", true) { putString("bio", value) }
        }

    var isCommunityPrivateProfile: Boolean
        get() = prefs.getBoolean("community_private_profile", false)
        set(value) {
            setProperty("community_private_profile", setAsDirty = true) {
                putBoolean(
                    "community_private_profile", value
                )
            }
        }

    var saboteurSelectionRequired: Boolean
        get() = prefs.getBoolean("saboteur_selection_required", false)
        set(value) {
            setPrefModified("saboteur_selection_required") {
                putBoolean(
                    "saboteur_selection_required", value
                )
            }
        }
    val saboteurSelectionTriggeredAt: String?
        get() = prefs.getString("saboteur_selection_triggered_at", null)
    /**
     * Writing either top saboteur marks it dirty and unsynced; hasTopSaboteurs is true only when
     * both are non-null.
     */
    var firstTopSaboteur: String?
        get() = prefs.getString("first_top_saboteur", null)
        set(value) {
            setProperty("first_top_saboteur", setAsDirty = true, markUnsynced = true) {
                putString(
                    "first_top_saboteur", value
                )
            }
        }
    var secondTopSaboteur: String?
        get() = prefs.getString("second_top_saboteur", null)
        set(value) {
            setProperty("second_top_saboteur", setAsDirty = true, markUnsynced = true) {
                putString(
                    "second_top_saboteur", value
                )
            }
        }
    val secondTopSaboteurResId: Int?
        get() = secondTopSaboteur?.let { getSaboteurStringRes(it) }

    /**
     * Builds a new map on each read with all six powers; a power with no stored value shows 0.
     */
    val powerPointsMap: HashMap<String, Int>
        get() = hashMapOf(
            "explore" to getPowerPoints("explore"),
            "innovate" to getPowerPoints("innovate"),
            "activate" to getPowerPoints("activate"),
            "navigate" to getPowerPoints("navigate"),
            "saboteur_buster" to getPowerPoints("saboteur_buster"),
            "empathize" to getPowerPoints("empathize")
        )

    fun getPowerPoints(name: String): Int = prefs.getInt(powerPointsKey(name), 0)
    val hasTopSaboteurs: Boolean
        get() = firstTopSaboteur != null && secondTopSaboteur != null


    fun setSynced(synced: Boolean) {
        // With true, this sets is_synced and removes dirty_properties (a null set removes the
        // key), so the next buildDirtyProfile sees an empty set and sends only the time zone. With
        // false, the dirty set stays as it is.
        prefs.edit().run {
            putBoolean("is_synced", synced)
            if (synced) putStringSet("dirty_properties", null)
            apply()
        }
    }

    var firebaseToken: String?
        get() = prefs.getString("firebase_token", null)
        set(value) {
            setProperty("firebase_token", setAsDirty = true, markUnsynced = true) {
                putString(
                    "firebase_token", value
                )
            }
        }

    /**
     * saveProfile overwrites this with the server value, so local increments last only until the
     * next profile save.
     */
    val completedChallengesCount: Int
        get() = prefs.getInt("completed_challenges_count", 0)

    fun incrementCompletedChallenges() {
        // Reads the current count and writes it plus one: a stored 4 becomes 5, and an absent key
        // becomes 1.
        prefs.edit().putInt("completed_challenges_count", completedChallengesCount + 1).apply()
    }

    /**
     * Null when the key was never written or was removed, which differs from an empty set.
     */
    fun getFavoriteGymItems(): Set<String>? =
        prefs.getStringSet("favorite_gym_items", null)

    /**
     * Removes every key, tokens and dirty set included, so hasAuthSession turns false and the
     * toggles return to their defaults.
     */
    fun clearAll() {
        prefs.edit().clear().apply()
    }

    /**
     * Works on a copy of the stored set. When the copy already holds three or more ids, the method
     * returns without writing; otherwise the id is added, e.g. {a, b} plus c gives {a, b, c}, and
     * a further add is dropped. Adding an id that is already present still writes the set and
     * marks it dirty.
     */
    fun addFavoriteGymItem(id: String) {
        val updated = (prefs.getStringSet("favorite_gym_items", null)?.toMutableSet() ?: mutableSetOf())
            .takeIf { it.size < 3 }?.apply {
                add(
                    id
                )
            } ?: return
        setProperty(
            "favorite_gym_items",
            setAsDirty = true
        ) { putStringSet("favorite_gym_items", updated) }
    }

    fun removeFavoriteGymItem(id: String) {
        // Copies before removing so the set returned by getStringSet is not changed in place.
        // Removing an absent id still rewrites the set and marks it dirty.
        val updated =
            (prefs.getStringSet("favorite_gym_items", null) ?: mutableSetOf()).toMutableSet()
                .apply { removeAll { it == id } }
        setProperty(
            "favorite_gym_items",
            setAsDirty = true
        ) { putStringSet("favorite_gym_items", updated) }
    }

    /**
     * Both tokens have to be present; either one alone counts as no session.
     */
    fun hasAuthSession(): Boolean {
        return token != null && refreshToken != null
    }

    /**
     * Writes the same six keys as savePowerPoints, but from a JSON shape with one object per power
     * holding its points; missing points become 0.
     */
    fun savePowers(powers: JsonObject) {
        val e = prefs.edit()
        e.putInt(powerPointsKey("saboteur_buster"), powers.getSaboteurBuster().getPoints() ?: 0)
        val s = powers.getSage().getSagePowers()
        e.putInt(powerPointsKey("explore"), s.getExplore().getPoints() ?: 0)
        e.putInt(powerPointsKey("innovate"), s.getInnovate().getPoints() ?: 0)
        e.putInt(powerPointsKey("activate"), s.getActivate().getPoints() ?: 0)
        e.putInt(powerPointsKey("empathize"), s.getEmpathize().getPoints() ?: 0)
        e.putInt(powerPointsKey("navigate"), s.getNavigate().getPoints() ?: 0)
        e.apply()
    }

    /**
     * Overwrites local fields from a server profile in one editor with one apply. It does not
     * touch dirty_properties or is_synced, so keys edited locally stay marked dirty even though
     * their stored values are replaced. A null string removes its key, so getters fall back to
     * their defaults: a missing challenge time reads back as 09:00.
     */
    fun saveProfile(profile: JsonObject) {
        prefs.edit().apply {
            putString("user_id", profile.getUserId())
            putString("first_name", profile.getFirstName())
            putString("last_name", profile.getLastName())
            putString("avatar", profile.getAvatar())
            putString("subscription_start_day", profile.getSubscriptionStartDay())
            putString("group_program_start_day", profile.getGroupProgramStartDay())
            putString("group_program_end_day", profile.getGroupProgramEndDay())
            putString("chat_username", profile.getChatUsername())
            putString("login", profile.getLogin())
            putString("goal", profile.getGoal())
            putString("first_top_saboteur", profile.getFirstTopSaboteur())
            putString("second_top_saboteur", profile.getSecondTopSaboteur())
            putString("timezone", profile.getTimezone())

            // Defaults to 0 if null
            putInt("completed_challenges_count", profile.getCompletedChallengesCount() ?: 0)

            putString("saboteur_selection_triggered_at", profile.getSaboteurSelectionTriggeredAt())
            // Sets the flag directly, since the saboteurSelectionRequired setter would write the
            // same key on its own editor.
            putBoolean("saboteur_selection_required", profile.isSaboteurSelectionRequired())
            val tabs = profile.getUnlockedTabs()
            putBoolean("sage_power_tab_unlocked", tabs.isSagePowerTabUnlocked())
            putBoolean("saboteur_buster_tab_unlocked", tabs.isSaboteurBusterTabUnlocked())
            val notifications = profile.getSettings().getNotifications()
            putString("focus_of_the_day_notification_time", notifications.getFocusOfTheDayNotificationTime())
            putBoolean("focus_of_the_day_notification_enabled", notifications.isFocusOfTheDayNotificationEnabled())
            putString("challenge_time", notifications.getChallengeTime())
            putBoolean("challenge_notification_enabled", notifications.isChallengeNotificationEnabled())
            putBoolean("challenge_expiration_notification_enabled", notifications.isChallengeExpirationNotificationEnabled())
            putString("reflection_time", notifications.getReflectionTime())
            putBoolean("reflection_notification_enabled", notifications.isReflectionNotificationEnabled())
            putBoolean("community_notification_enabled", notifications.isCommunityNotificationEnabled())
            val chat = notifications.getChat()
            putBoolean("direct_notification_enabled", chat.isDirectNotificationEnabled())
            putBoolean("pod_notification_enabled", chat.isPodNotificationEnabled())
            putBoolean("announcements_notification_enabled", chat.isAnnouncementsNotificationEnabled())
            putBoolean("other_notification_enabled", chat.isOtherNotificationEnabled())
            // Stored as JSON text; the saboteursAssessment getter parses it back.
            putString("saboteurs_assessment", profile.getSaboteursAssessment()?.toString())
            // Each item is converted with asString into a HashSet. A null list removes the key, so
            // getFavoriteGymItems returns null.
            putStringSet("favorite_gym_items", profile.getFavoriteGymItems()?.map { it.asString }?.toHashSet())

            // Community values are written without dirty tracking, like the rest of this method.
            val community = profile.getCommunity()
            putString("bio", community.getBio())
            putString("web_site", community.getWebSite())
            putBoolean("is_community_enabled", community.isCommunityEnabled())
            putBoolean("is_profile_posting_available", community.isProfilePostingAvailable())
            putBoolean("is_all_community_feeds_available", community.isAllCommunityFeedsAvailable())
            putBoolean("community_private_profile", community.isCommunityPrivateProfile())
        }.apply()
    }
}
