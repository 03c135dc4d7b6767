/*
 * Adds typed extension properties to Intent and Bundle so callers get and set extras by name
 * rather than by key string. Each property delegates to a per-type object that holds only its key.
 * Intent properties use the Intent delegates and Bundle properties use the Bundle ones. Every
 * property name exists on both receivers with the same key string.
 */
package com.zenrivel.mobile.util

import android.content.Intent
import android.os.Bundle
import com.google.gson.JsonObject

private const val postIdIntentKey = "extra_post_id"
private const val userIdIntentKey = "extra_user_id"
private const val groupIdIntentKey = "extra_group_id"
private const val commentIdIntentKey = "extra_comment_id"

/**
 * These hold the same strings as the matching Intent keys above, so both sets address identically
 * named entries.
 */
private const val userIdBundleKey = "extra_user_id"
private const val groupIdBundleKey = "extra_group_id"
private const val postIdBundleKey = "extra_post_id"

private const val userNameKey = "extra_user_name"
private const val groupNameKey = "extra_group_name"
private const val commentKey = "extra_comment"
private const val postKey = "extra_post"
private const val groupKey = "extra_group"
private const val commentIdBundleKey = "extra_comment_id"
private const val communityActionKey = "extra_community_action"
private const val youtubeIdKey = "extra_youtube_id"
private const val isLikedKey = "extra_is_liked"
private const val imageUrlKey = "extra_image_url"
private const val imageUrlsKey = "extra_image_urls"
private const val positionKey = "extra_position"



var Intent.postId: String? by IntentStringExtras(postIdIntentKey)

var Intent.userId: String? by IntentStringExtras(userIdIntentKey)

var Intent.groupId: String? by IntentStringExtras(groupIdIntentKey)


var Intent.userName: String? by IntentStringExtras(userNameKey)

var Intent.groupName: String? by IntentStringExtras(groupNameKey)

var Intent.comment: JsonObject? by IntentJsonExtras(commentKey)

var Intent.post: JsonObject? by IntentJsonExtras(postKey)
var Intent.group: JsonObject? by IntentJsonExtras(groupKey)

var Intent.youtubeId: String? by IntentStringExtras(youtubeIdKey)

var Intent.commentId: String? by IntentStringExtras(commentIdIntentKey)

var Intent.isLiked: Boolean by IntentBooleanExtras(isLikedKey)

var Intent.communityAction: String? by IntentStringExtras(communityActionKey)

var Intent.imageUrl: String? by IntentStringExtras(imageUrlKey)

var Intent.imageUrls: ArrayList<String>? by IntentListExtras(imageUrlsKey)

var Intent.position: Int? by IntentIntegerExtras(positionKey)


var Bundle.postId: String? by StringExtras(postIdBundleKey)

var Bundle.userId: String? by StringExtras(userIdBundleKey)

var Bundle.groupId: String? by StringExtras(groupIdBundleKey)


var Bundle.commentId: String? by StringExtras(commentIdBundleKey)

var Bundle.communityAction: String? by StringExtras(communityActionKey)

/**
 * Reads false when the key is absent or the Bundle is null, because the delegate falls back to
 * false.
 */
var Bundle.isLiked: Boolean by BooleanExtras(isLikedKey)

var Bundle.imageUrl: String? by StringExtras(imageUrlKey)

var Bundle.imageUrls: ArrayList<String>? by ListExtras(imageUrlsKey)

/**
 * Declared nullable, but on a non-null Bundle a missing key reads as 0 from getInt. Assigning null
 * leaves any stored value in place.
 */
var Bundle.position: Int? by IntegerExtras(positionKey)

var Bundle.userName: String? by StringExtras(userNameKey)

var Bundle.groupName: String? by StringExtras(groupNameKey)

/**
 * Stored as JSON text and parsed again with PostUtils.gson on each read, so every get returns a
 * freshly built JsonObject.
 */
var Bundle.comment: JsonObject? by JsonExtras(commentKey)

var Bundle.post: JsonObject? by JsonExtras(postKey)

var Bundle.group: JsonObject? by JsonExtras(groupKey)

var Bundle.youtubeId: String? by StringExtras(youtubeIdKey)
