/*
 * Gathers, in one object, the JSON helpers that screens call with the JSON object passed as an
 * argument. It holds a shared Gson instance, parsing of server text into a JsonObject and loose
 * Int and message-type conversions. It also holds a long list of getters and setters, each fixing
 * one key and one type over the jStr, jInt, jObj and jPut helpers. Some methods delegate to the
 * receiver-style extensions of the same package, and many getter and setter pairs share a key
 * under different names, so a write through one name changes what another reads. Setters on a null
 * object do nothing, and the only value the object itself holds is gson.
 */
package com.zenrivel.mobile.repository

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * The shared Gson instance and the accessors and builders of the server's JSON. Getters take a
 * nullable object and give null (false for flags) when it or the key is missing; the keys are
 * listed in json-keys.md.
 */
object PostUtils {
    @JvmField
    val gson: Gson = Gson()

    /**
     * Returns null in three cases: for null text, for text that fails to parse (runCatching
     * catches the exception), and for valid JSON whose top level is not an object, such as an
     * array or a bare number.
     */
    fun parseJson(text: String?): JsonObject? =
        text?.let { runCatching { JsonParser.parseString(it) }.getOrNull() }?.takeIf { it.isJsonObject }?.asJsonObject

    /**
     * Writes the whole object, with all its nested elements, as JSON text through the shared gson.
     */
    fun serializeChatMessage(o: JsonObject): String = gson.toJson(o)

    /**
     * Where a plain asJsonObject call would throw, a primitive, array, JSON null or null element
     * gives null here instead.
     */
    fun asObject(e: JsonElement?): JsonObject? = e?.takeIf { it.isJsonObject }?.asJsonObject

    /**
     * A Number is truncated, so 12.9 gives 12. A JsonElement goes through Gson's asInt, and any
     * failure there, such as on JSON null or a non-numeric string, is caught and gives null.
     * Anything else is parsed from its toString(), so "12" gives 12 while "12.5" and "abc" give
     * null.
     */
    fun getIntOrNull(v: Any?): Int? = when (v) {
        is Number -> v.toInt()
        is JsonElement -> runCatching { v.asInt }.getOrNull()
        else -> v?.toString()?.toIntOrNull()
    }


    /**
     * A numeric type string such as "3" gives 3. Null or any non-numeric text gives 0, so an
     * unknown type and "0" come out the same.
     */
    fun parseMessageType(type: String?): Int = type?.toIntOrNull() ?: 0

    /**
     * getText and setText use the text key, the same one the body and text extensions read.
     */
    fun getText(o: JsonObject?): String? = o.jStr("text")

    /**
     * The keyed overloads read or write any key. The String? form of setText stores null as JSON
     * null.
     */
    fun getText(o: JsonObject?, key: String): String? = o.jStr(key)

    fun setText(o: JsonObject?, v: Any?) = o.jPut("text", v)

    fun setText(o: JsonObject?, key: String, v: String?) = o.jPut(key, v)

    /** A pause day's post; DayViewModel keeps the server's answer under payload. */
    fun getPost(o: JsonObject?): JsonObject? = o.jObj("payload").jObj("post")

    /**
     * Reads an object under any key. A string or array stored there gives null.
     */
    fun getPost(o: JsonObject?, key: String): JsonObject? = o.jObj(key)

    /** Tri-state: null when the item was never answered. */
    fun isSelected(o: JsonObject?): Boolean? = o.jEl("selected")?.asBoolean

    fun isMessageEnabled(o: JsonObject?): Boolean = o.jBool("enabled")

    fun isSystemMessage(o: JsonObject?): Boolean = o.jBool("system")

    /**
     * True for any non-empty list; the content of the items is not examined.
     */
    fun shouldShowNewFeed(items: List<JsonObject>): Boolean = items.isNotEmpty()

    /** Stamps an item with the section it is shown in ("post", "header", "comments"). */
    fun validate(o: JsonObject?, section: String) = o.jPut("section", section)

    /** The home page's header from the stored profile: the user's avatar, and whether they may post to their profile. */
    fun updateFields(message: JsonObject?, user: JsonObject?) = message.jPut("header", JsonObject().apply {
        // Each call replaces header with a new object, so any earlier header fields are dropped.
        // If getAvatar() gives null, avatar_url is stored as JSON null, which getAvatarUrl reads
        // back as null.
        jPut("avatar_url", user.getAvatar())
        // header_visible is the key that the isHeaderVisible extension reads.
        jPut("header_visible", user.getCommunity().isProfilePostingAvailable())
    })

    /**
     * Returns the id element itself, number or string, rather than its text.
     */
    fun toContentItem(o: JsonObject?): JsonElement? = o.jEl("id")

    /**
     * These methods delegate to the receiver extensions of the same name, so each reads the key
     * used there, for example access_token and refresh_token.
     */
    fun getAccessToken(o: JsonObject?): String? = o.getAccessToken()

    fun getRefreshToken(o: JsonObject?): String? = o.getRefreshToken()

    fun getAvatarUrl(o: JsonObject?): String? = o.getAvatarUrl()

    /**
     * Reads children, the same array that getQuestionList reads.
     */
    fun getChildren(o: JsonObject?): JsonArray? = o.getChildren()

    fun getName(o: JsonObject?): String? = o.getName()

    fun getUserId(o: JsonObject?): String? = o.getUserId()

    /**
     * Reads completed, which setCompleted writes.
     */
    fun isCompleted(o: JsonObject?): Boolean = o.isCompleted()

    fun getSaboteurBuster(o: JsonObject?): JsonObject? = o.getSaboteurBuster()

    fun getSage(o: JsonObject?): JsonObject? = o.getSage()

    fun getSagePowers(o: JsonObject?): JsonObject? = o.getSagePowers()

    /** Attaches a module's run (its progress) to the module's card as its second item. */
    fun addChild(parent: JsonObject?, child: JsonObject?) = parent.jPut("second_item", child)

    fun assessment(o: JsonObject?): JsonObject? = o.jObj("saboteurs_assessment")
    /** A favourite gym item's header (its section's, which PIDataProvider adds), shown after its title. */
    fun audioFileId(o: JsonObject?): String? = o.jStr("header")
    fun audioOf(o: JsonObject?): JsonObject? = o.jObj("audio")
    fun blocks(o: JsonObject?): JsonArray? = o.jArr("blocks")
    /**
     * Reads the same can_delete key as the canBeSelected() extension.
     */
    fun canDelete(o: JsonObject?): Boolean = o.jBool("can_delete")
    fun canEdit(o: JsonObject?): Boolean = o.jBool("can_edit")
    /**
     * categoryKey and categoryTitle fall back to an empty string, so callers never receive null.
     */
    fun categoryKey(o: JsonObject?): String = o.jStr("category_key") ?: ""
    fun categoryTitle(o: JsonObject?): String = o.jStr("title") ?: ""
    fun chatChannelId(o: JsonObject?): String? = o.jStr("chat_channel_id")
    fun coolDownOf(o: JsonObject?): Int? = o.jInt("cool_down")
    fun dayId(o: JsonObject?): String? = o.jStr("day_id")
    fun dayIndex(o: JsonObject?): Int? = o.jInt("day_index")
    fun getAnswer(o: JsonObject?): String? = o.jStr("user_value")
    fun getAnswerItem(o: JsonObject?): JsonElement? = o.jEl("answer_value")
    fun getAnswers(o: JsonObject?): JsonArray? = o.jArr("answers")
    /**
     * The Number getters return either the JSON number as Gson holds it or a Double parsed from a
     * numeric string. Converting it is left to the caller.
     */
    fun getAtrophyDelayDays(o: JsonObject?): Number? = o.jNum("atrophy_delay_days")
    fun getAtrophyPqRepsPerDay(o: JsonObject?): Number? = o.jNum("atrophy_pq_reps_per_day")
    fun getAttachments(o: JsonObject?): JsonArray? = o.jArr("attachments")
    fun getAuthorId(o: JsonObject?): String? = o.jStr("user_id") // the stored profile's, UserDataLoader
    fun getBaseCharge(o: JsonObject?): Float? = o.jFlt("base_charge")
    fun getBlocks(o: JsonObject?): JsonArray? = o.jArr("blocks")
    fun getBoostKey(o: JsonObject?): String? = o.jStr("boost_key")
    /**
     * Chains through payload in the same way as getPost, so a missing or non-object payload gives
     * null rather than an error.
     */
    fun getCatchUp(o: JsonObject?): JsonObject? = o.jObj("payload").jObj("catch_up")
    fun getChallengeDeck(o: JsonObject?): JsonObject? = o.jObj("challenge_deck")
    /** A day's coach challenges, as the day screens call its elements. */
    fun getChallenges(o: JsonObject?): JsonArray? = getDayElements(o)
    /**
     * getChallengeSchedule and getTimeItem both read notifications. getCurrentSchedule and
     * getScheduleItem both read settings.
     */
    fun getChallengeSchedule(o: JsonObject?): JsonObject? = o.jObj("notifications")
    fun getChallengesCount(o: JsonObject?): Number? = o.jNum("challenges_count")
    fun getChallengeTtlMinutes(o: JsonObject?): Number? = o.jNum("challenge_ttl_minutes")
    fun getCharge(o: JsonObject?): Float? = o.jFlt("charge")
    fun getChargeDrainPerMinute(o: JsonObject?): Number? = o.jNum("charge_drain_per_minute")
    fun getChargePerRep(o: JsonObject?): Number? = o.jNum("charge_per_rep")
    fun getChatId(o: JsonObject?): String? = o.jStr("chat_id")
    fun getChatName(o: JsonObject?): String? = o.jStr("chat_name")
    fun getChildItems(o: JsonObject?): JsonArray? = o.jArr("child_items")
    fun getClientId(o: JsonObject?): String? = o.jStr("client_id")
    fun getComments(o: JsonObject?): JsonArray? = o.jArr("comments")
    fun getComponents(o: JsonObject?): JsonArray? = o.jArr("components")
    fun getComponentTitle(o: JsonObject?): String? = o.jStr("title")
    /**
     * Reads paging, the key putPaging writes. getPageKey reads next_page, which putNextPage
     * writes.
     */
    fun getContentItem(o: JsonObject?): JsonObject? = o.jObj("paging")
    fun getContentItems(o: JsonObject?): JsonArray? = o.jArr("content_items")
    fun getContentType(o: JsonObject?): String? = o.jStr("content_type")
    fun getConversation(o: JsonObject?): JsonObject? = o.jObj("conversation")
    fun getCurrentSchedule(o: JsonObject?): JsonObject? = o.jObj("settings")
    fun getDate(o: JsonObject?): String? = o.jStr("date")
    fun getDateString(o: JsonObject?): String? = o.jStr("date_string")
    /**
     * getDayContent, getDayReflection and getWeeklyReflection all read the day_reflection object.
     * setDayReflection and the reflection extension property use the same key.
     */
    fun getDayContent(o: JsonObject?): JsonObject? = o.jObj("day_reflection")
    fun getDayElements(o: JsonObject?): JsonArray? = o.jArr("day_elements")
    fun getDayFocus(o: JsonObject?): JsonObject? = o.jObj("day_focus")
    fun getDayId(o: JsonObject?): String? = o.jStr("day_id")
    fun getDayReflection(o: JsonObject?): JsonObject? = o.jObj("day_reflection")
    /**
     * getDayString and getDate both read date. getDateString reads a separate date_string key.
     */
    fun getDayString(o: JsonObject?): String? = o.jStr("date")
    fun getDayTitle(o: JsonObject?): String? = o.jStr("day_title")
    /**
     * Returns the user_value element raw, unlike the String answer getters, which turn a number
     * into text.
     */
    fun getDefaultItem(o: JsonObject?): JsonElement? = o.jEl("user_value")
    fun getDuration(o: JsonObject?): Int? = o.jInt("duration")
    fun getDurationText(o: JsonObject?): String? = o.jStr("duration_text")
    /** A reflection element's id (ReflectionViewModel). */
    fun getElementId(o: JsonObject?): String? = o.jStr("id")
    fun getElements(o: JsonObject?): JsonArray? = o.jArr("elements")
    fun getErrorCode(o: JsonObject?): String? = o.jStr("code")
    fun getErrorDetails(o: JsonObject?): JsonObject? = o.jObj("data")
    fun getErrorMessage(o: JsonObject?): String? = o.jStr("message")
    /**
     * getEveningTimeText reads reflection_time, while getMorningTimeText and getFirstCoachTime
     * both read challenge_time.
     */
    fun getEveningTimeText(o: JsonObject?): String? = o.jStr("reflection_time")
    fun getFirstCoachTime(o: JsonObject?): String? = o.jStr("challenge_time")
    fun getGroup(o: JsonObject?): JsonObject? = o.jObj("group")
    fun getGroupName(o: JsonObject?): String? = o.jStr("name")
    fun getHeight(o: JsonObject?): Int? = o.jInt("height")
    fun getIconUrl(o: JsonObject?): String? = o.jStr("icon_url")
    fun getId(o: JsonObject?): String? = o.jStr("id")
    fun getImageUrl(o: JsonObject?): String? = o.jStr("image_url")
    fun getItemId(o: JsonObject?): String? = o.jStr("id")
    /**
     * getItems and getOptions read the same items array.
     */
    fun getItems(o: JsonObject?): JsonArray? = o.jArr("items")
    fun getLearnMoreUrl(o: JsonObject?): String? = o.jStr("learn_more_url")
    fun getLevel(o: JsonObject?): Int? = o.jInt("level")
    fun getLevelName(o: JsonObject?): String? = o.jStr("title")
    fun getLevels(o: JsonObject?): JsonArray? = o.jArr("levels")
    fun getLinkedMessage(o: JsonObject?): JsonObject? = o.jObj("linked_message")
    /**
     * Falls back to an empty string when locale is missing or JSON null.
     */
    fun getLocale(o: JsonObject?): String = o.jStr("locale") ?: ""
    fun getLock(o: JsonObject?): JsonObject? = o.jObj("lock")
    fun getLockMessage(o: JsonObject?): String? = o.jStr("lock_message")
    fun getMaxRepsPerDay(o: JsonObject?): Number? = o.jNum("max_reps_per_day")
    fun getMedia(o: JsonObject?): JsonArray? = o.jArr("media")
    fun getMediaItems(o: JsonObject?): JsonArray? = o.jArr("media_items")
    fun getMessageText(o: JsonObject?): String? = o.jStr("message_text")
    fun getMessageType(o: JsonObject?): Int? = o.jInt("message_type")
    fun getModuleId(o: JsonObject?): String? = o.jStr("module_id")
    fun getMorningTimeText(o: JsonObject?): String? = o.jStr("challenge_time")
    fun getMuscle(o: JsonObject?): Number? = o.jNum("muscle")
    fun getMuscleFormula(o: JsonObject?): String? = o.jStr("muscle_formula")
    fun getNested(o: JsonObject?): JsonObject? = o.jObj("nested")
    /**
     * getNestedMessage, getOptionsSource and getQuestion all read question, as does the childOf
     * extension.
     */
    fun getNestedMessage(o: JsonObject?): JsonObject? = o.jObj("question")
    fun getNextPost(o: JsonObject?): JsonObject? = o.jObj("next_post")
    fun getNote(o: JsonObject?): String? = o.jStr("note")
    fun getNotificationTag(o: JsonObject?): String? = o.jStr("notification_tag")
    /**
     * getOptionLabel, getLevelName, getStepTitle, getComponentTitle and categoryTitle all read
     * title.
     */
    fun getOptionLabel(o: JsonObject?): String? = o.jStr("title")
    fun getOptions(o: JsonObject?): JsonArray? = o.jArr("items")
    fun getOptionsSource(o: JsonObject?): JsonObject? = o.jObj("question")
    fun getPageKey(o: JsonObject?): String? = o.jStr("next_page")
    fun getParticipantsCount(o: JsonObject?): Int? = o.jInt("participants_count")
    fun getPayloadLikes(o: JsonObject?): Int? = o.jInt("payload_likes")
    fun getPayloadTimestamp(o: JsonObject?): Long? = o.jLng("payload_timestamp")
    fun getPointsMessage(o: JsonObject?): JsonObject? = o.jObj("points_message")
    fun getPostsAndCommentsCount(o: JsonObject?): Int? = o.jInt("posts_and_comments_count")
    fun getPostText(o: JsonObject?): String? = o.jStr("post_text")
    fun getPowers(o: JsonObject?): JsonObject? = o.jObj("powers")
    fun getPqGrowth(o: JsonObject?): JsonObject? = o.jObj("pq_growth")
    fun getPqRepsMessage(o: JsonObject?): JsonObject? = o.jObj("pq_reps_message")
    fun getPqSettings(o: JsonObject?): JsonObject? = o.jObj("pq")
    fun getPreviousPost(o: JsonObject?): JsonObject? = o.jObj("previous_post")
    fun getPrimaryItems(o: JsonObject?): JsonArray? = o.jArr("primary_items")
    /**
     * getProfile, getProfileItem and profileOf all read the community object.
     */
    fun getProfile(o: JsonObject?): JsonObject? = o.jObj("community")
    fun getProfileItem(o: JsonObject?): JsonObject? = o.jObj("community")
    fun getProgressId(o: JsonObject?): String? = o.jStr("progress_id")
    fun getQuestion(o: JsonObject?): JsonObject? = o.jObj("question")
    fun getQuestionList(o: JsonObject?): JsonArray? = o.jArr("children")
    fun getQuestionNumber(o: JsonObject?): Int? = o.jInt("question_number")
    fun getRecommended(o: JsonObject?): JsonObject? = o.jObj("recommended")
    /**
     * Gives an empty string when id is missing, unlike the getReflectionId extension, which gives
     * null.
     */
    fun getReflectionId(o: JsonObject?): String = o.jStr("id") ?: ""
    /** A day's focus, as the day screens call it. */
    fun getReflectionStatement(o: JsonObject?): JsonObject? = getDayFocus(o)
    fun getRepCount(o: JsonObject?): Int? = o.jInt("rep_count")
    fun getRepsDone(o: JsonObject?): Int? = o.jInt("reps_done")
    fun getRequired(o: JsonObject?): JsonObject? = o.jObj("required")
    fun getRoot(o: JsonObject?): JsonObject? = o.jObj("root")
    fun getSaboteurMessage(o: JsonObject?): JsonObject? = o.jObj("saboteur_message")
    fun getScheduleItem(o: JsonObject?): JsonObject? = o.jObj("settings")
    fun getScheduleType(o: JsonObject?): String? = o.jStr("schedule_type")
    fun getSecondaryItems(o: JsonObject?): JsonArray? = o.jArr("secondary_items")
    fun getSelfCommandDeck(o: JsonObject?): JsonObject? = o.jObj("self_command_deck")
    fun getParentId(o: JsonObject?): String? = o.jStr("parent_id")
    fun getSender(o: JsonObject?): JsonObject? = o.jObj("sender")
    fun getStepKind(o: JsonObject?): String? = o.jStr("step_kind")
    fun getStepTitle(o: JsonObject?): String? = o.jStr("title")
    /**
     * getSurveyPart, getSurveyReflection and getNested all read nested.
     */
    fun getSurveyPart(o: JsonObject?): JsonObject? = o.jObj("nested")
    fun getSurveyReflection(o: JsonObject?): JsonObject? = o.jObj("nested")
    fun getTargetReps(o: JsonObject?): Int? = o.jInt("target_reps")
    fun getTargetRepsPerDay(o: JsonObject?): Number? = o.jNum("target_reps_per_day")
    fun getTimeItem(o: JsonObject?): JsonObject? = o.jObj("notifications")
    fun getTimestamp(o: JsonObject?): Long? = o.jLng("timestamp")
    fun getToolDescription(o: JsonObject?): String? = o.jStr("tool_description")
    fun getToolId(o: JsonObject?): String? = o.jStr("tool_id")
    fun getType(o: JsonObject?): String? = o.jStr("type")
    fun getUncompletedMediaList(o: JsonObject?): JsonArray? = o.jArr("uncompleted_media_list")
    fun getUnreadCount(o: JsonObject?): Int? = o.jInt("unread_count")
    fun getUserValue(o: JsonObject?): String? = o.jStr("user_value")
    fun getUuid(o: JsonObject?): String? = o.jStr("uuid")
    fun getVideo(o: JsonObject?): JsonObject? = o.jObj("video")
    fun getWeeklyReflection(o: JsonObject?): JsonObject? = o.jObj("day_reflection")
    fun getWidth(o: JsonObject?): Int? = o.jInt("width")
    fun getYoutubeId(o: JsonObject?): String? = o.jStr("youtube_id")
    fun gymColor(o: JsonObject?): Int? = o.jInt("gym_color")
    fun gymMood(o: JsonObject?): String? = o.jStr("gym_mood")
    fun gymOf(o: JsonObject?): JsonObject? = o.jObj("gym")
    // Connection rows and group headers: what FollowViewModel, UserActionViewModel and GroupSettingsController
    // set (in progress, requested, following, incoming, member, muted) is what the adapters read.
    fun hasFollowRequest(o: JsonObject?): Boolean = o.jBool("has_follow_request")
    fun hasPrimaryItems(o: JsonObject?): Boolean = o.jBool("has_primary_items")
    /**
     * Reads accept_in_progress, the key that both setFollowing and setSeen write.
     */
    fun isBlocked(o: JsonObject?): Boolean = o.jBool("accept_in_progress")
    fun isDone(o: JsonObject?): Boolean = o.jBool("done")
    fun isEditable(o: JsonObject?): Boolean = o.jBool("editable")
    fun isFollowHidden(o: JsonObject?): Boolean = o.jBool("follow_hidden")
    /**
     * Reads following, the key setFollowPending writes.
     */
    fun isFollowing(o: JsonObject?): Boolean = o.jBool("following")
    /**
     * Reads incoming_request, the key setMarkedRead writes.
     */
    fun isIncomingRequest(o: JsonObject?): Boolean = o.jBool("incoming_request")
    /**
     * Reads join_in_progress, written by setSaving. isLeaveInProgress below reads
     * leave_in_progress, written by setRefreshing.
     */
    fun isJoinInProgress(o: JsonObject?): Boolean = o.jBool("join_in_progress")
    fun isLeaveInProgress(o: JsonObject?): Boolean = o.jBool("leave_in_progress")
    fun isLocked(o: JsonObject?): Boolean = o.jBool("locked")
    /**
     * Reads member, the key setFollowed writes.
     */
    fun isMember(o: JsonObject?): Boolean = o.jBool("member")
    /**
     * Reads muted, the key setNotificationsEnabled writes.
     */
    fun isMuted(o: JsonObject?): Boolean = o.jBool("muted")
    fun isNew(o: JsonObject?): Boolean = o.jBool("new")
    /**
     * Reads own_profile, the key setOwnPost writes.
     */
    fun isOwnProfile(o: JsonObject?): Boolean = o.jBool("own_profile")
    fun isPinned(o: JsonObject?): Boolean = o.jBool("pinned")
    fun isPostingDisabled(o: JsonObject?): Boolean = o.jBool("posting_disabled")
    fun isPrivate(o: JsonObject?): Boolean = o.jBool("private")
    fun isPublic(o: JsonObject?): Boolean = o.jBool("community_enabled")
    fun isRequestSent(o: JsonObject?): Boolean = o.jBool("request_sent")
    fun isStarted(o: JsonObject?): Boolean = o.jBool("started")
    /**
     * Reads private, the same key as isPrivate and the withLoaded extension, so the two getters
     * always agree.
     */
    fun isUnfollowPending(o: JsonObject?): Boolean = o.jBool("private")
    fun level(o: JsonObject?): Int? = o.jInt("level")
    fun linkOf(o: JsonObject?): String? = o.jStr("link")
    // A goal worksheet's question (PIDataProvider.fetchGymsWithDefaults): its answer, its title, and the answer
    // editor's source, the element's id and placeholder.
    fun messageSource(o: JsonObject?): JsonObject? = o.jObj("source")
    /**
     * Unlike the messageText() extension, which reads text, this reads user_value, the same answer
     * key as getAnswer and getUserValue.
     */
    fun messageText(o: JsonObject?): String? = o.jStr("user_value")
    fun messageTitle(o: JsonObject?): String? = o.jStr("title")
    fun messageType(o: JsonObject?): String? = o.jStr("type")
    fun powerPointsOf(o: JsonObject?): Int? = o.jInt("power_points")
    fun pqRepsOf(o: JsonObject?): Int? = o.jInt("pq_reps")
    fun profileOf(o: JsonObject?): JsonObject? = o.jObj("community") // of the stored profile
    /**
     * The put and set methods all go through jPut. A String, number, boolean or char becomes a
     * primitive, a Collection becomes a JSON array and null becomes JSON null. A call with a null
     * object does nothing.
     */
    fun putActive(o: JsonObject?, v: Any?) = o.jPut("active", v)
    fun putAmount(o: JsonObject?, v: Any?) = o.jPut("amount", v)
    fun putData(o: JsonObject?, v: Any?) = o.jPut("data", v)
    fun putElements(o: JsonObject?, v: Any?) = o.jPut("elements", v)
    fun putEmail(o: JsonObject?, v: Any?) = o.jPut("email", v)
    fun putEndTime(o: JsonObject?, v: Any?) = o.jPut("end_time", v)
    fun putExtraElements(o: JsonObject?, v: Any?) = o.jPut("extra_elements", v)
    fun putKey(o: JsonObject?, v: Any?) = o.jPut("key", v)
    fun putMedia(o: JsonObject?, v: Any?) = o.jPut("media", v)
    fun putNextPage(o: JsonObject?, v: Any?) = o.jPut("next_page", v)
    fun putPaging(o: JsonObject?, v: Any?) = o.jPut("paging", v)
    fun putParentId(o: JsonObject?, v: Any?) = o.jPut("parent_id", v)
    fun putRefreshToken(o: JsonObject?, v: Any?) = o.jPut("refresh_token", v)
    fun putStartTime(o: JsonObject?, v: Any?) = o.jPut("start_time", v)
    fun putStepId(o: JsonObject?, v: Any?) = o.jPut("step_id", v)
    fun putTarget(o: JsonObject?, v: Any?) = o.jPut("target", v)
    fun putText(o: JsonObject?, v: Any?) = o.jPut("text", v)
    fun putTotal(o: JsonObject?, v: Any?) = o.jPut("total", v)
    fun putValue(o: JsonObject?, v: Any?) = o.jPut("value", v)
    fun repsPerMinuteOf(o: JsonObject?): Int? = o.jInt("reps_per_minute")
    /**
     * saboteurKey and sageKey read first_top_saboteur and second_top_saboteur as text, so a string
     * gives the string and an object gives its JSON text. The firstTopSaboteur and
     * secondTopSaboteur extensions read the same keys only as objects.
     */
    fun saboteurKey(o: JsonObject?): String? = o.jStr("first_top_saboteur")
    fun sageKey(o: JsonObject?): String? = o.jStr("second_top_saboteur")
    fun setAnswers(o: JsonObject?, v: Any?) = o.jPut("answers", v)
    fun setAnswerValue(o: JsonObject?, v: Any?) = o.jPut("answer_value", v)
    fun setAuthor(o: JsonObject?, v: Any?) = o.jPut("author", v)
    fun setAvatar(o: JsonObject?, v: Any?) = o.jPut("avatar", v)
    fun setChatChannelId(o: JsonObject?, v: Any?) = o.jPut("chat_channel_id", v)
    fun setChatId(o: JsonObject?, v: Any?) = o.jPut("chat_id", v)
    fun setChatUsername(o: JsonObject?, v: Any?) = o.jPut("chat_username", v)
    fun setChatName(o: JsonObject?, v: Any?) = o.jPut("chat_name", v)
    fun setClientId(o: JsonObject?, v: Any?) = o.jPut("client_id", v)
    fun setCode(o: JsonObject?, v: Any?) = o.jPut("code", v)
    fun setCommentsCount(o: JsonObject?, v: Any?) = o.jPut("comments_count", v)
    fun setCompleted(o: JsonObject?, v: Any?) = o.jPut("completed", v)
    fun setCount(o: JsonObject?, v: Any?) = o.jPut("count", v)
    fun setCreatedAt(o: JsonObject?, v: Any?) = o.jPut("created_at", v)
    fun setDayElements(o: JsonObject?, v: Any?) = o.jPut("day_elements", v)
    fun setDayFocus(o: JsonObject?, v: Any?) = o.jPut("day_focus", v)
    fun setDayId(o: JsonObject?, v: Any?) = o.jPut("day_id", v)
    fun setDayReflection(o: JsonObject?, v: Any?) = o.jPut("day_reflection", v)
    fun setEmail(o: JsonObject?, v: Any?) = o.jPut("email", v)
    fun setFlag(o: JsonObject?, v: Any?) = o.jPut("flag", v)
    fun setFollowed(o: JsonObject?, v: Any?) = o.jPut("member", v)
    fun setFollowing(o: JsonObject?, v: Any?) = o.jPut("accept_in_progress", v)
    fun setFollowPending(o: JsonObject?, v: Any?) = o.jPut("following", v)
    fun setHeader(o: JsonObject?, v: Any?) = o.jPut("header", v)
    fun setId(o: JsonObject?, v: Any?) = o.jPut("id", v)
    fun setLikesCount(o: JsonObject?, v: Any?) = o.jPut("likes_count", v)
    fun setLiked(o: JsonObject?, v: Any?) = o.jPut("liked", v)
    fun setMarkedRead(o: JsonObject?, v: Any?) = o.jPut("incoming_request", v)
    fun setMediaList(o: JsonObject?, v: Any?) = o.jPut("media_list", v)
    fun setModuleId(o: JsonObject?, v: Any?) = o.jPut("module_id", v)
    fun setNote(o: JsonObject?, v: Any?) = o.jPut("note", v)
    fun setNotificationsEnabled(o: JsonObject?, v: Any?) = o.jPut("muted", v)
    fun setOwnPost(o: JsonObject?, v: Any?) = o.jPut("own_profile", v)
    fun setParentAuthorId(o: JsonObject?, v: Any?) = o.jPut("parent_author_id", v)
    fun setParentId(o: JsonObject?, v: Any?) = o.jPut("parent_id", v)
    fun setParentTitle(o: JsonObject?, v: Any?) = o.jPut("parent_title", v)
    fun setPassword(o: JsonObject?, v: Any?) = o.jPut("password", v)
    fun setPending(o: JsonObject?, v: Any?) = o.jPut("pending", v)
    fun setPlatform(o: JsonObject?, v: Any?) = o.jPut("platform", v)
    fun setPostId(o: JsonObject?, v: Any?) = o.jPut("post_id", v)
    fun setPostLikes(o: JsonObject?, v: Any?) = o.jPut("post_likes", v)
    fun setPostText(o: JsonObject?, v: Any?) = o.jPut("post_text", v)
    fun setPostTimestamp(o: JsonObject?, v: Any?) = o.jPut("post_timestamp", v)
    fun setRequestSent(o: JsonObject?, v: Any?) = o.jPut("request_sent", v)
    fun setRefreshing(o: JsonObject?, v: Any?) = o.jPut("leave_in_progress", v)
    fun setRefreshToken(o: JsonObject?, v: Any?) = o.jPut("refresh_token", v)
    fun setSaving(o: JsonObject?, v: Any?) = o.jPut("join_in_progress", v)
    fun setSeen(o: JsonObject?, v: Any?) = o.jPut("accept_in_progress", v)
    fun setSelected(o: JsonObject?, v: Any?) = o.jPut("selected", v)
    fun setStarted(o: JsonObject?, v: Any?) = o.jPut("started", v)
    fun setTimestamp(o: JsonObject?, v: Any?) = o.jPut("timestamp", v)
    fun setTitle(o: JsonObject?, v: Any?) = o.jPut("title", v)
    /**
     * Writes has_follow_request, which hasFollowRequest reads; isUnfollowPending reads private
     * instead.
     */
    fun setUnfollowPending(o: JsonObject?, v: Any?) = o.jPut("has_follow_request", v)
    fun setUsername(o: JsonObject?, v: Any?) = o.jPut("username", v)
    /**
     * setUserValue and setValue write the same user_value key, which getAnswer, getUserValue and
     * messageText read.
     */
    fun setUserValue(o: JsonObject?, v: Any?) = o.jPut("user_value", v)
    /** A reflection element's answer (ReflectionViewModel), read by getAnswer. */
    fun setValue(o: JsonObject?, v: Any?) = o.jPut("user_value", v)
    fun showsConnectionRequests(o: JsonObject?): Boolean = o.jBool("community_private_profile")
    fun sourceId(o: JsonObject?): String? = o.jStr("id")
    fun sourceName(o: JsonObject?): String? = o.jStr("name")
    /**
     * Reads the data array that putData writes. The getData extension reads the same key as an
     * object, so only one of the two gives a value for a given object.
     */
    fun toMediaList(o: JsonObject?): JsonArray? = o.jArr("data")
    fun toolOf(o: JsonObject?): JsonObject? = o.jObj("tool")
    /**
     * Reads debug_use_local_time, which is false when missing, JSON null or not "true".
     */
    fun usesLocalTime(o: JsonObject?): Boolean = o.jBool("debug_use_local_time")
}
