/*
 * Declares the Retrofit service for the current user's data: app settings, learning modules with
 * their steps, components and progress, program days, PQ and power point logs, and the community
 * area of posts, comments, follows, mutes, groups and notifications. Every method returns an
 * unexecuted Call that does nothing until the caller executes or enqueues it, and each Call runs
 * only once unless cloned. Replies are untyped Gson JsonObject or JsonArray trees that callers
 * read field by field. Paged list calls share one pattern of an optional String page and an Int
 * per_page that defaults to Defaults.DEFAULT_NUMBER.
 */
package com.zenrivel.mobile.api

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.zenrivel.mobile.Defaults
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Default argument values are filled in by Kotlin at the call site, so Java code calling these
 * methods directly must supply every argument, including the per_page default.
 */
interface PositiveApi {
    /**
     * The path has no leading slash, so Retrofit appends it to the base URL's own path; a leading
     * slash would replace that path instead.
     */
    @GET("v1.3/app/settings")
    fun getAppSettings(): Call<JsonObject>

    @GET("v1.3/module_categories")
    fun getModuleCategories(): Call<JsonArray>

    @GET("v1.3/users/me/powers")
    fun getPowers(): Call<JsonObject>

    /**
     * Retrofit leaves out any query whose value is null, so getPQLog() sends only
     * per_page=Defaults.DEFAULT_NUMBER, and passing perPage = null drops that parameter too.
     */
    @GET("v1.3/users/me/pq/logs")
    fun getPQLog(
        @Query("fromDate") fromDate: String? = null,
        @Query("page") page: String? = null,
        @Query("per_page") perPage: Int? = Defaults.DEFAULT_NUMBER
    ): Call<JsonArray>

    /**
     * Both the request and the reply are JSON arrays, the same shape that createPowerPointsLog
     * uses below.
     */
    @POST("v1.3/users/me/pq/logs")
    fun createPqLog(@Body body: JsonArray): Call<JsonArray>

    @POST("v1.3/users/me/power_points/logs")
    fun createPowerPointsLog(@Body body: JsonArray): Call<JsonArray>

    /**
     * When progress is null the query is omitted, so getModule("m1", null) requests just
     * v1.3/modules/m1; the step, component, worksheet and summary calls below treat progress the
     * same way.
     */
    @GET("v1.3/modules/{module_id}")
    fun getModule(
        @Path("module_id") moduleId: String,
        @Query("progress") progress: String?
    ): Call<JsonObject>

    @PUT
    fun uploadFile(
        @Url url: String, @Body body: RequestBody
    ): Call<Void>

    @GET("v1.3/modules/{module_id}/steps/{step_id}")
    fun getModuleStep(
        @Path("module_id") moduleId: String,
        @Path("step_id") stepId: String,
        @Query("progress") progress: String?
    ): Call<JsonObject>

    /**
     * Retrofit binds path values by annotation name, so the parameters can be listed in a
     * different order from the placeholders in the URL.
     */
    @POST("v1.3/modules/{module_id}/progresses/{progress_id}/components/{component_id}")
    fun saveComponentProgress(
        @Path("module_id") moduleId: String,
        @Path("component_id") componentId: String,
        @Path("progress_id") progressId: String?,
        @Body body: JsonObject
    ): Call<JsonObject>

    @GET("v1.3/modules/{module_id}/steps/{step_id}/components/{component_id}")
    fun getModuleComponent(
        @Path("module_id") moduleId: String,
        @Path("step_id") stepId: String,
        @Path("component_id") componentId: String,
        @Query("progress") progress: String?
    ): Call<JsonObject>

    @GET("v1.3/modules/{module_id}/worksheet")
    fun getModuleWorksheet(
        @Path("module_id") moduleId: String,
        @Query("progress") progress: String?
    ): Call<JsonObject>

    @GET("v1.3/modules/{module_id}/steps/{step_id}/summary")
    fun getModuleStepSummary(
        @Path("module_id") moduleId: String,
        @Path("step_id") stepId: String,
        @Query("progress") progress: String?
    ): Call<JsonObject>

    /**
     * POSTs to the module's progresses collection, while saveComponentProgress addresses one entry
     * under it by progress_id.
     */
    @POST("v1.3/modules/{module_id}/progresses")
    fun saveModuleProgress(
        @Path("module_id") moduleId: String,
        @Body body: JsonObject
    ): Call<JsonObject>

    /**
     * With defaults this requests v1.3/programs/days?sort_direction=desc&type=daily_focus, because
     * query parameters are appended in parameter order.
     */
    @GET("v1.3/programs/days")
    fun getDays(
        @Query("sort_direction") sortDirection: String = "desc",
        @Query("type") type: String = "daily_focus"
    ): Call<JsonArray>

    /**
     * Same path as getDays with different defaults: getEndOfWeeksDays() requests
     * v1.3/programs/days?type=end_of_week&sort_direction=asc.
     */
    @GET("v1.3/programs/days")
    fun getEndOfWeeksDays(
        @Query("type") type: String = "end_of_week",
        @Query("sort_direction") sortDirection: String = "asc"
    ): Call<JsonArray>

    @GET("v1.3/programs/days/schedule/{month}")
    fun getDaySchedule(@Path("month") month: String): Call<JsonObject>

    /**
     * The Kotlin parameter is named day but fills the {date} placeholder, since only the
     * annotation name counts. With Call<Void>, success is read from the status alone.
     */
    @POST("v1.3/programs/days/{date}/progress/caught_ups")
    fun markCaughtUp(
        @Path("date") day: String,
        @Body body: JsonElement
    ): Call<Void>

    @POST("v1.3/programs/days/{day}/focus/progress")
    fun saveDayFocusProgress(@Path("day") day: String,
                             @Body body: JsonObject
    ): Call<JsonObject>

    @POST("v1.3/programs/days/{day}/reflection/progress")
    fun saveReflectionProgress(@Path("day") day: String,
                               @Body body: JsonObject
    ): Call<JsonObject>

    @GET("v1.3/programs/days/{day}")
    fun getDay(@Path("day") day: String): Call<JsonObject>

    @POST("v1.3/programs/days/{day}/challenges/{challenge_id}/progress")
    fun saveChallengeProgress(@Path("day") day: String,
                              @Path("challenge_id") challengeId: String,
                              @Body body: JsonObject
    ): Call<JsonObject>

    @GET("v1.3/gym")
    fun getGym(): Call<JsonArray>

    @GET("v1.3/community/users/{user_id}")
    fun getUser(@Path("user_id") id: String): Call<JsonObject>

    /**
     * Follow and unfollow share one path and differ only by POST versus DELETE; likes, mutes and
     * group follows below use the same pairing.
     */
    @POST("v1.3/community/users/following/{user_id}")
    fun followUser(@Path("user_id") id: String): Call<JsonObject>

    @DELETE("v1.3/community/users/following/{user_id}")
    fun unfollowUser(@Path("user_id") id: String): Call<JsonObject>

    /**
     * page is passed through as a String unchanged, and leaving it null omits it, so the server
     * picks the starting page.
     */
    @GET("v1.3/community/users/{user_id}/posts")
    fun getCommunityUserPosts(@Path("user_id") id: String,
                              @Query("page") page: String? = null,
                              @Query("per_page") perPage: Int? = Defaults.DEFAULT_NUMBER
    ): Call<JsonArray>

    @GET("v1.3/community/posts/{post_id}")
    fun getPost(@Path("post_id") id: String): Call<JsonObject>

    @GET("v1.3/community/posts/{post_id}/comments")
    fun getCommunityPostComments(@Path("post_id") id: String,
                                 @Query("page") page: String? = null,
                                 @Query("per_page") perPage: Int? = Defaults.DEFAULT_NUMBER
    ): Call<JsonArray>

    @GET("v1.3/community/posts/trending")
    fun getCommunityTrendingPosts(@Query("page") page: String? = null,
                                  @Query("per_page") perPage: Int?= Defaults.DEFAULT_NUMBER
    ): Call<JsonArray>

    @GET("v1.3/community/posts/new")
    fun getCommunityNewPosts(@Query("page") page: String? = null,
                             @Query("per_page") perPage: Int? = Defaults.DEFAULT_NUMBER
    ): Call<JsonArray>

    @GET("v1.3/community/posts/following")
    fun getCommunityFollowingPosts(@Query("page") page: String? = null,
                                   @Query("per_page") perPage: Int? = Defaults.DEFAULT_NUMBER
    ): Call<JsonArray>

    @POST("v1.3/community/posts")
    fun createPost(@Body body: JsonElement): Call<JsonObject>

    @DELETE("v1.3/community/posts/{post_id}")
    fun deletePost(@Path("post_id") id: String): Call<JsonObject>

    /**
     * Uses POST rather than PUT on the post's own path; editPost below builds the same request.
     */
    @POST("v1.3/community/posts/{post_id}")
    fun updatePost(@Path("post_id") id: String,
                   @Body body: JsonElement
    ): Call<JsonObject>

    @POST("v1.3/community/posts/{post_id}/likes")
    fun likePost(@Path("post_id") id: String): Call<JsonObject>

    @DELETE("v1.3/community/posts/{post_id}/likes")
    fun unlikePost(@Path("post_id") id: String): Call<JsonObject>

    @POST("v1.3/community/groups/{group_id}/posts")
    fun createGroupPost(@Path("group_id") id: String,
                        @Body body: JsonElement
    ): Call<JsonObject>

    @POST("v1.3/community/posts/{post_id}/comments")
    fun createComment(@Path("post_id") postId: String,
                      @Body body: JsonElement
    ): Call<JsonObject>

    /**
     * A comment is addressed through its post, so both ids are needed; the comment like and unlike
     * calls follow the same nesting.
     */
    @DELETE("v1.3/community/posts/{post_id}/comments/{comment_id}")
    fun deleteComment(@Path("post_id") postId: String,
                      @Path("comment_id") commentId: String
    ): Call<JsonObject>

    @POST("v1.3/community/posts/{post_id}/comments/{comment_id}/likes")
    fun likeComment(@Path("post_id") postId: String,
                    @Path("comment_id") commentId: String
    ): Call<JsonObject>

    @DELETE("v1.3/community/posts/{post_id}/comments/{comment_id}/likes")
    fun unlikeComment(@Path("post_id") postId: String,
                      @Path("comment_id") commentId: String
    ): Call<JsonObject>

    @POST("v1.3/community/posts/{post_id}")
    fun editPost(@Path("post_id") postId: String,
                 @Body item: JsonElement
    ): Call<JsonObject>

    @GET("v1.3/community/users/followers")
    fun getUserFollowers(@Query("page") page: String? = null,
                         @Query("per_page") perPage: Int? = Defaults.DEFAULT_NUMBER
    ): Call<JsonArray>

    /**
     * POST on a single follower's path, while getUserPendingFollowing lists the requests under
     * followers/pending.
     */
    @POST("v1.3/community/users/followers/{user_id}")
    fun approveFollower(@Path("user_id") id: String): Call<JsonObject>

    @GET("v1.3/community/users/following")
    fun getUserFollowing(@Query("page") page: String? = null,
                         @Query("per_page") perPage: Int? = Defaults.DEFAULT_NUMBER
    ): Call<JsonArray>

    @GET("v1.3/community/users/followers/pending")
    fun getUserPendingFollowing(@Query("page") page: String? = null,
                                @Query("per_page") perPage: Int? = Defaults.DEFAULT_NUMBER
    ): Call<JsonArray>

    @POST("v1.3/community/users/muted/{user_id}")
    fun muteUser(@Path("user_id") id: String): Call<JsonObject>

    @DELETE("v1.3/community/users/muted/{user_id}")
    fun unmuteUser(@Path("user_id") id: String): Call<JsonObject>

    @GET("v1.3/community/groups/{group_id}")
    fun getGroup(@Path("group_id") id: String): Call<JsonObject>

    @GET("v1.3/community/groups/{group_id}/posts")
    fun getCommunityGroupPosts(@Path("group_id") id: String,
                               @Query("page") page: String? = null,
                               @Query("per_page") perPage: Int? = Defaults.DEFAULT_NUMBER
    ): Call<JsonArray>

    @POST("v1.3/community/groups/following/{group_id}")
    fun followGroup(@Path("group_id") id: String): Call<JsonObject>

    @DELETE("v1.3/community/groups/following/{group_id}")
    fun unfollowGroup(@Path("group_id") id: String): Call<JsonObject>

    @POST("v1.3/community/groups/muted/{group_id}")
    fun muteGroup(@Path("group_id") id: String): Call<JsonObject>

    @DELETE("v1.3/community/groups/muted/{group_id}")
    fun unmuteGroup(@Path("group_id") id: String): Call<JsonObject>

    @GET("v1.3/community/groups/following")
    fun getFollowingGroups(): Call<JsonArray>

    @GET("v1.3/community/groups")
    fun getCommunityGroups(
        @Query("page") page: String? = null,
        @Query("per_page") perPage: Int? = Defaults.DEFAULT_NUMBER
    ): Call<JsonArray>

    /**
     * query is non-null, so it is always sent and URL-encoded, unlike page and per_page, which
     * drop out when null.
     */
    @GET("v1.3/community/explore")
    fun exploreCommunity(
        @Query("query") query: String,
        @Query("page") page: String? = null,
        @Query("per_page") perPage: Int? = Defaults.DEFAULT_NUMBER
    ): Call<JsonArray>

    @POST("v1.3/users/me")
    fun updateCurrentUser(@Body body: JsonObject): Call<JsonObject>

    /**
     * update_url defaults to the string "0", so it is sent on every call unless the caller passes
     * null explicitly.
     */
    @POST("v1.3/users/me/avatar")
    fun createNewAvatar(
        @Query("type") type: String,
        @Query("update_url") updateUrl: String? = "0"
    ): Call<JsonObject>

    /**
     * Posts to the same token path as AuthApi.login, but as a plain Call, so a non-2xx reply
     * leaves body() null and puts the content in errorBody().
     */
    @POST("v1.3/auth/tokens")
    fun login(@Body body: JsonElement): Call<JsonObject>

    /**
     * Shares its path with getNotificationsSeen below; the two differ only by POST versus GET.
     */
    @POST("v1.3/community/notifications/seen")
    fun markNotificationsSeen(): Call<JsonObject>

    @GET("v1.3/community/notifications/seen")
    fun getNotificationsSeen(): Call<JsonObject>

    @GET("v1.3/community/notifications")
    fun getCommunityNotifications(
        @Query("page") page: String? = null,
        @Query("per_page") perPage: Int? = Defaults.DEFAULT_NUMBER
    ): Call<JsonArray>

    /**
     * Sends a POST with no body and reads the reply as a JSON array.
     */
    @POST("v1.3/users/me/pq/atrophy")
    fun requestPqAtrophy(): Call<JsonArray>

    @POST("v1.3/users/me/assessment/emails")
    fun sendAssessmentEmails(@Body body: JsonObject): Call<JsonObject>

    @GET("v1.3/users/me/assessment")
    fun getAssessment(): Call<JsonObject>

    /**
     * Read as a JsonArray while getAssessment reads a JsonObject, so Gson conversion fails if the
     * server sends the other shape.
     */
    @GET("v1.3/users/me/saboteurs")
    fun getSaboteurs(): Call<JsonArray>
}
