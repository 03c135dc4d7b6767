/*
 * Gives the server's JSON objects named fields as Kotlin extension functions and properties.
 * Nearly every member is one call into the typed jStr, jInt, jFlt, jBool, jObj and jArr readers or
 * into jPut, so a name only fixes a key and a type. Reads and writes are tied by key: a setter
 * stores a primitive or JSON null that the matching getter reads back. Several names share one
 * key, so a write through one is seen by all of them. Setters on a null receiver change nothing,
 * and all state lives in the JsonObject the caller passes in.
 */
package com.zenrivel.mobile.repository

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

// Field accessors on the server's JSON objects, in the forms the screens call them. A null
// receiver or a missing key reads as null (false for flags); the keys are listed in json-keys.md.

typealias MuscleLevel = PQMuscle

/**
 * Aliases only rename, so MusclePlotData and PQMusclePlotData are the same type and can be mixed
 * freely in signatures.
 */
typealias MusclePlotData = PQMusclePlotData

/** "mm:ss" (or "hh:mm:ss", or plain seconds) to seconds; null when it is not such a text. */
fun String?.toSeconds(): Int? {
    // Splits on every colon and parses each part as an Int. The `return null` inside map leaves
    // toSeconds itself because map is inline, so one bad part such as "5:3a" makes the whole
    // result null. A null receiver gives null, and so does a blank one, since it trims to "",
    // whose single part does not parse.
    val parts = this?.trim()?.split(':')?.map { it.toIntOrNull() ?: return null } ?: return null
    // Each step multiplies the total by 60 before adding the next part, most significant first.
    // "1:02:03" gives ((0*60+1)*60+2)*60+3 = 3723, "05:30" gives 330 and "90" gives 90. Parts are
    // not range-checked, so "1:75" gives 135.
    return parts.fold(0) { acc, v -> acc * 60 + v }
}

/**
 * The key is the caller's type string, so saboteurScore("pleaser") is the same read as
 * getPleaserScore(). A numeric string such as "7.5" also reads as 7.5 through jNum.
 */
fun JsonObject?.saboteurScore(type: String): Float? = jFlt(type)



/**
 * answerElement, answerOf, answerText and getValue all read user_value, which setValue also
 * writes. answerElement keeps the raw element, so a number or object answer stays typed. The
 * String readers give a number's text and turn an object or array into its JSON text.
 */
var JsonObject?.answerElement: JsonElement?
    get() = jEl("user_value")
    set(v) = jPut("user_value", v)
val JsonObject?.answerOf: String? get() = jStr("user_value")
var JsonObject?.answerText: String?
    get() = jStr("user_value")
    set(v) = jPut("user_value", v)
/**
 * author(), authorOf, getAuthor and the user property all read the same author object. A string
 * stored under author reads as null here, not as text.
 */
fun JsonObject?.author(): JsonObject? = jObj("author")
fun authorOf(o: JsonObject?): JsonObject? = o.jObj("author")
val JsonObject?.avatar: String? get() = jStr("avatar")
fun avatarOf(o: JsonObject?): String? = o.jStr("avatar")
fun JsonObject?.avatarUrl(): String? = jStr("avatar_url")
fun JsonObject?.avatarUrlOf(): String? = jStr("avatar_url")
fun JsonObject?.getAvoiderScore(): Float? = jFlt("avoider")
/**
 * body, messageText(), searchQueryOf and text all read the text key, which setBody, setMessageText
 * and setText write. These names are therefore interchangeable on one object.
 */
val JsonObject?.body: String? get() = jStr("text")
fun JsonObject?.canBeSelected(): Boolean = jBool("can_delete") // a comment the user may delete
fun JsonObject?.canCreatePost(): Boolean = jBool("can_create_post")
val JsonObject?.childOf: JsonObject? get() = jObj("question")
fun JsonObject?.getCommentsCount(): Int? = jInt("comments_count")
/** A day reflection's completion, as DayViewModel sets it from a wizard's result. */
var JsonObject?.compliant: Boolean
    get() = jBool("completed")
    set(v) = jPut("completed", v)
/**
 * Returns the raw value element, so the caller may get a primitive, an object or an array.
 */
fun JsonObject?.contentItemOf(): JsonElement? = jEl("value")
fun JsonObject?.getControllerScore(): Float? = jFlt("controller")
fun JsonObject?.countOf(): Int? = jInt("count")
fun JsonObject?.createdAt(): Long? = jLng("created_at")
/**
 * Assigning null stores JSON null, which this getter then reads back as null, the same as a
 * missing key. setDate writes the same key.
 */
var JsonObject?.date: String?
    get() = jStr("date")
    set(v) = jPut("date", v)
var JsonObject?.day: String?
    get() = jStr("day")
    set(v) = jPut("day", v)
/**
 * Falls back to an empty string, not null, when display_name is missing or JSON null.
 */
fun JsonObject?.getDisplayName(): String = jStr("display_name") ?: ""
var JsonObject?.filePath: String?
    get() = jStr("file_path")
    set(v) = jPut("file_path", v)
fun JsonObject?.firstName(): String? = jStr("first_name")
fun JsonObject?.firstTopSaboteur(): JsonObject? = jObj("first_top_saboteur")
val JsonObject?.followUp: JsonObject? get() = jObj("follow_up")
fun JsonObject?.fullName(): String? = jStr("full_name")
fun JsonObject?.getAccessToken(): String? = jStr("access_token")
fun getAccountStatus(o: JsonObject?): String? = o.jStr("status")
fun JsonObject?.getAuthor(): JsonObject? = jObj("author")
fun JsonObject?.getAvatarUrl(): String? = jStr("avatar_url")
fun JsonObject?.getCategory(): String? = jStr("category")
fun JsonObject?.getChannelId(): String? = jStr("channel_id")
/** Chat messages are flat: the item is the message. */
fun JsonObject?.getChatMessage(): JsonObject? = this
/**
 * getChildren, the questions property and stepsOf all read the same children array.
 */
fun JsonObject?.getChildren(): JsonArray? = jArr("children")
fun JsonObject?.getCreatedAt(): Long? = jLng("created_at")
fun JsonObject?.getData(): JsonObject? = jObj("data")
fun JsonObject?.getDescription(): String? = jStr("description")
fun JsonObject?.getDuration(): String? = jStr("duration")
fun JsonObject?.getDurationMinutes(): Int? = jInt("duration_minutes")
fun JsonObject?.getDurationSeconds(): Int? = jInt("duration_seconds")
fun JsonObject?.getFirstItem(): JsonObject? = jObj("first_item")
fun JsonObject?.getGroups(): JsonArray? = jArr("groups")
/**
 * getHeader and getHeaderMessage read the same header key. When it holds an object, getHeader
 * returns that object's JSON text and getHeaderMessage returns the object. When it holds a string,
 * only getHeader gives a value.
 */
fun JsonObject?.getHeader(): String? = jStr("header")
fun JsonObject?.getHeaderMessage(): JsonObject? = jObj("header")
fun getInactiveEmail(o: JsonObject?): String? = o.jStr("email")
fun JsonObject?.getKey(): String? = jStr("key")
fun JsonObject?.getLabel(): String? = jStr("label")
fun JsonObject?.getLikesCount(): Int? = jInt("likes_count")
fun JsonObject?.getMediaList(): JsonArray? = jArr("media_list")
fun JsonObject?.getMediaMessage(): JsonObject? = jObj("media")
fun JsonObject?.getMediaUrl(): String? = jStr("media_url")
fun JsonObject?.getName(): String? = jStr("name")
/**
 * Reads paragraphs, as toItemList does. The worksheet accessor with the same name in the json
 * package reads groups instead, so the key used depends on which one is imported. The same split
 * holds for getSubtitle, which reads subtitle here but text there.
 */
fun JsonObject?.getParagraphs(): JsonArray? = jArr("paragraphs")
fun JsonObject?.getParagraphComponent(): JsonObject? = jObj("paragraph")
fun JsonObject?.getParent(): JsonObject? = jObj("parent")
/**
 * getProgressMessage and getSecondItem both read second_item, which PostUtils.addChild writes.
 */
fun JsonObject?.getProgressMessage(): JsonObject? = jObj("second_item")
fun JsonObject?.getProgressPercent(): Int? = jInt("percent")
fun JsonObject?.getReflectionId(): String? = jStr("id")
fun JsonObject?.getRefreshToken(): String? = jStr("refresh_token")
fun JsonObject?.getReplyTo(): JsonObject? = jObj("reply_to")
fun JsonObject?.getSecondItem(): JsonObject? = jObj("second_item")
fun JsonObject?.getSteps(): JsonArray? = jArr("steps")
fun JsonObject?.getSubItems(): JsonArray? = jArr("sub_items")
fun JsonObject?.getSubtitle(): String? = jStr("subtitle")
fun JsonObject?.getTitle(): String? = jStr("title")
fun JsonObject?.getUsername(): String? = jStr("username")
/** A goal worksheet question's answer (FormViewModel), as `setValue` sets it. */
fun JsonObject?.getValue(): String? = jStr("user_value")
fun JsonObject?.hasRequestedFollow(): Boolean = jBool("follow_requested")
fun JsonObject?.hasSaboteurs(): Boolean = jBool("saboteur_buster_tab_unlocked")
fun JsonObject?.hasSage(): Boolean = jBool("sage_power_tab_unlocked")
var JsonObject?.height: Int?
    get() = jInt("height")
    set(v) = jPut("height", v)
fun JsonObject?.hintOf(): String? = jStr("hint")
fun JsonObject?.getHyperAchieverScore(): Float? = jFlt("hyper_achiever")
fun JsonObject?.getHyperRationalScore(): Float? = jFlt("hyper_rational")
fun JsonObject?.getHyperVigilantScore(): Float? = jFlt("hyper_vigilant")
/**
 * A numeric id reads as its text through jStr, so 42 reads as "42". Assigning a String stores a
 * string primitive.
 */
var JsonObject?.id: String?
    get() = jStr("id")
    set(v) = jPut("id", v)
/** A reflection step's elements (DayViewModel). */
val JsonObject?.inputs: JsonArray? get() = jArr("elements")
/**
 * Reads the inputs key, unlike the inputs property above, which reads elements.
 */
fun JsonObject?.inputsOf(): JsonArray? = jArr("inputs")
val JsonObject?.isAnonymous: Boolean get() = jBool("anonymous")
/**
 * Reads completed, the key that the compliant setter and markCompleted write.
 */
fun JsonObject?.isCompleted(): Boolean = jBool("completed")
fun JsonObject?.isCurrentUser(): Boolean = jBool("current_user")
fun JsonObject?.isDescriptionDismissible(): Boolean = jBool("description_dismissible")
fun JsonObject?.isFollowLoading(): Boolean = jBool("follow_loading")
fun JsonObject?.isFollowed(): Boolean = jBool("followed")
fun JsonObject?.isHeaderVisible(): Boolean = jBool("header_visible")
val JsonObject?.isHighlighted: Boolean get() = jBool("highlighted")
fun JsonObject?.isLiked(): Boolean = jBool("liked")
fun JsonObject?.isNotificationsMuted(): Boolean = jBool("notifications_muted")
/**
 * Boolean setters store a JSON boolean. Boolean getters read a boolean, or a string equal to
 * "true" in any case, as true. A number such as 1, a missing key or JSON null reads as false.
 */
var JsonObject?.online: Boolean
    get() = jBool("online")
    set(v) = jPut("online", v)
var JsonObject?.showDate: Boolean
    get() = jBool("show_date")
    set(v) = jPut("show_date", v)
fun JsonObject?.isPending(): Boolean = jBool("pending")
var JsonObject?.isRead: Boolean
    get() = jBool("read")
    set(v) = jPut("read", v)
fun JsonObject?.isReadOnly(): Boolean = jBool("read_only")
fun JsonObject?.isRequired(): Boolean = jBool("required")
val JsonObject?.isSelectable: Boolean get() = jBool("selectable")
var JsonObject?.isSelected: Boolean
    get() = jBool("selected")
    set(v) = jPut("selected", v)
fun JsonObject?.isUnfollowLoading(): Boolean = jBool("unfollow_loading")
val JsonObject?.itemIds: JsonArray? get() = jArr("item_ids")
/**
 * Reads section, the key that PostUtils.validate and setSection write.
 */
fun JsonObject?.itemTypeOf(): String? = jStr("section")
fun JsonObject?.judge(): JsonObject? = jObj("judge")
fun JsonObject?.keyOf(): String? = jStr("key")
fun JsonObject?.lastName(): String? = jStr("last_name")
fun levelOf(o: JsonObject?): Int? = o.jInt("level")
fun JsonObject?.getLevelProgress(): Float? = jFlt("level_progress")
fun JsonObject?.getLevelTitle(): String? = jStr("level_title")
val JsonObject?.link: String? get() = jStr("link")
var JsonObject?.localKey: String?
    get() = jStr("local_key")
    set(v) = jPut("local_key", v)
val JsonObject?.lockDate: String? get() = jStr("lock_date")
fun JsonObject?.markCompleted(v: Boolean) = jPut("completed", v)
fun mediaOf(o: JsonObject?): JsonArray? = o.jArr("media")
fun mediaPath(o: JsonObject?): String? = o.jStr("media_path")
val JsonObject?.mentionEnd: Int? get() = jInt("end")
val JsonObject?.mentionStart: Int? get() = jInt("start")
val JsonObject?.mentionUserId: String? get() = jStr("user_id")
val JsonObject?.mentions: JsonArray? get() = jArr("mentions")
fun JsonObject?.messageOf(): JsonObject? = jObj("message")
fun JsonObject?.messageText(): String? = jStr("text")
var JsonObject?.mimeType: String?
    get() = jStr("mime_type")
    set(v) = jPut("mime_type", v)
/**
 * Assigning null stores JSON null, which jObj reads as null, the same as a missing key.
 */
var JsonObject?.payload: JsonObject?
    get() = jObj("payload")
    set(v) = jPut("payload", v)
val JsonObject?.placeholderOf: String? get() = jStr("placeholder")
fun JsonObject?.getPleaserScore(): Float? = jFlt("pleaser")
val JsonObject?.pointListId: Int? get() = jInt("point_list_id")
fun JsonObject?.getPostId(): String? = jStr("post_id")
val JsonObject?.powerValue: Int? get() = jInt("points")
/** The user profile's tab locks, which ProfileActivity reads hasSaboteurs() and hasSage() from. */
fun JsonObject?.profile(): JsonObject? = getUnlockedTabs()
/** A reflection's steps (DayViewModel); its survey is `surveyOf`. */
val JsonObject?.questions: JsonArray? get() = jArr("children")
/**
 * surveyOf and surveyReflectionOf both read nested.
 */
val JsonObject?.surveyOf: JsonObject? get() = jObj("nested")
var JsonObject?.reflection: JsonObject?
    get() = jObj("day_reflection")
    set(v) = jPut("day_reflection", v)
var JsonObject?.replyCount: Int?
    get() = jInt("reply_count")
    set(v) = jPut("reply_count", v)
fun JsonObject?.getRestlessScore(): Float? = jFlt("restless")
fun JsonObject?.getDetails(): JsonArray? = jArr("details")
fun JsonObject?.saboteurScores(): JsonObject? = jObj("scores")
fun JsonObject?.saboteurs(): JsonObject? = jObj("saboteurs")
fun JsonObject?.searchQueryOf(): String? = jStr("text")
fun JsonObject?.secondTopSaboteur(): JsonObject? = jObj("second_top_saboteur")
val JsonObject?.senderId: String? get() = jStr("sender_id")
/**
 * These setters take Any? and go through toJsonElement. A JsonElement is stored as is and a
 * Collection becomes a JSON array. Any other object becomes its toString() text.
 */
fun JsonObject?.setAnonymous(v: Any?) = jPut("anonymous", v)
fun JsonObject?.setBody(v: Any?) = jPut("text", v)
fun JsonObject?.setChannelId(v: Any?) = jPut("channel_id", v)
fun JsonObject?.setDate(v: Any?) = jPut("date", v)
fun JsonObject?.setDismissedDescription(v: Any?) = jPut("dismissed_description", v)
fun JsonObject?.setFlagged(v: Any?) = jPut("flagged", v)
fun JsonObject?.setId(v: Any?) = jPut("id", v)
fun JsonObject?.setKey(v: Any?) = jPut("key", v)
fun JsonObject?.setLabel(v: Any?) = jPut("label", v)
fun JsonObject?.setMediaList(v: Any?) = jPut("media_list", v)
fun JsonObject?.setMessageText(v: Any?) = jPut("text", v)
fun JsonObject?.setParentId(v: Any?) = jPut("parent_id", v)
fun JsonObject?.setSection(v: Any?) = jPut("section", v)
fun JsonObject?.setText(v: Any?) = jPut("text", v)
fun JsonObject?.setType(v: Any?) = jPut("type", v)
fun JsonObject?.setValue(v: Any?) = jPut("user_value", v)
val JsonObject?.sourceMessage: JsonObject? get() = jObj("first_item")
/**
 * Copies children into a new Kotlin List, but the list holds the same element objects, so changes
 * to an element also show in the array.
 */
val JsonObject?.stepsOf: List<JsonElement>? get() = jArr("children")?.toList()
fun JsonObject?.getSticklerScore(): Float? = jFlt("stickler")
val JsonObject?.subStepsOf: List<JsonElement>? get() = jArr("elements")?.toList()
fun surveyReflectionOf(o: JsonObject?): JsonObject? = o.jObj("nested")
var JsonObject?.text: String?
    get() = jStr("text")
    set(v) = jPut("text", v)
val JsonObject?.threadId: String? get() = jStr("thread_id")
val JsonObject?.threadTitle: String? get() = jStr("thread_title")
/**
 * Reads a number or numeric string as a Long and drops any fraction. For example, the string
 * "1.5e3" reads as 1500 and the number 12.9 as 12.
 */
val JsonObject?.timestamp: Long? get() = jLng("timestamp")
fun JsonObject?.toItemList(): JsonArray? = jArr("paragraphs")
fun JsonObject?.toolKey(): String? = jStr("key")
fun JsonObject?.tools(): JsonArray? = jArr("tools")
var JsonObject?.type: String?
    get() = jStr("type")
    set(v) = jPut("type", v)
val JsonObject?.user: JsonObject? get() = jObj("author")
/**
 * userType and type read the same key. "3" gives type "3" and userType 3, while "post" gives
 * userType null.
 */
val JsonObject?.userType: Int? get() = jInt("type")
fun JsonObject?.getVictimScore(): Float? = jFlt("victim")
var JsonObject?.width: Int?
    get() = jInt("width")
    set(v) = jPut("width", v)
// The user profile header as SubscriptionViewModel changes it, under the keys CommunityUserAdapter reads.
fun JsonObject?.withListsLoaded(): Boolean = jBool("follow_requested")
/**
 * Each with-name has a reading form with no argument and a writing form taking a Boolean.
 * withListsLoaded and withTeamProfile share follow_requested with hasRequestedFollow, so setting
 * one changes what all three return.
 */
fun JsonObject?.withListsLoaded(v: Boolean) = jPut("follow_requested", v)
/**
 * withLoaded reads and writes the private key.
 */
fun JsonObject?.withLoaded(): Boolean = jBool("private")
fun JsonObject?.withLoaded(v: Boolean) = jPut("private", v)
/**
 * withManuallyUnfollowed and withSubscribed share followed with isFollowed.
 */
fun JsonObject?.withManuallyUnfollowed(): Boolean = jBool("followed")
fun JsonObject?.withManuallyUnfollowed(v: Boolean) = jPut("followed", v)
/**
 * Reads and writes notifications_muted, the same key that isNotificationsMuted reads.
 */
fun JsonObject?.withNotifications(): Boolean = jBool("notifications_muted")
fun JsonObject?.withNotifications(v: Boolean) = jPut("notifications_muted", v)
/**
 * withSubscribeAction uses follow_loading, the key isFollowLoading reads. withUnsubscribeAction
 * below uses unfollow_loading, which isUnfollowLoading reads.
 */
fun JsonObject?.withSubscribeAction(): Boolean = jBool("follow_loading")
fun JsonObject?.withSubscribeAction(v: Boolean) = jPut("follow_loading", v)
fun JsonObject?.withSubscribed(): Boolean = jBool("followed")
fun JsonObject?.withSubscribed(v: Boolean) = jPut("followed", v)
fun JsonObject?.withTeamProfile(): Boolean = jBool("follow_requested")
fun JsonObject?.withTeamProfile(v: Boolean) = jPut("follow_requested", v)
fun JsonObject?.withUnsubscribeAction(): Boolean = jBool("unfollow_loading")
fun JsonObject?.withUnsubscribeAction(v: Boolean) = jPut("unfollow_loading", v)
