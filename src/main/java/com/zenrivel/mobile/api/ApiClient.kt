/*
 * Wraps the Retrofit service PositiveApi in blocking calls that return Gson JSON trees. Each
 * public method builds a RequestExecutor that makes a fresh Call and hands it to
 * executeWithReauth. That method sends the request through executeRequest, which turns HTTP errors
 * into exceptions. On a 401 it refreshes the tokens held in UserPreferences and sends the request
 * again. HeaderInterceptor reads the same UserPreferences on every request, so tokens stored by a
 * refresh apply to the retried request. List endpoints answer with a JsonArray, which
 * toPagedResponse wraps with paging values taken from the response headers.
 */
package com.zenrivel.mobile.api

import android.net.Uri
import android.os.Build
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.zenrivel.mobile.BuildConfig
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.repository.PostUtils
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Every public method runs its Call synchronously, so it blocks the calling thread until the
 * response or an exception arrives. The user preferences are read for tokens and written after a
 * refresh, so they are state shared by all calls made through this instance.
 */
class ApiClient(private val user: UserPreferences) {
    /**
     * Retrofit-generated implementation of PositiveApi, built once in init and used by every
     * request method.
     */
    private val api: PositiveApi

    init {
        // The Gson converter uses PostUtils.gson, so bodies are parsed and written with the same
        // Gson instance that PostUtils works with. HeaderInterceptor is added before the logging
        // interceptor, so logging would see the added headers, though at Level.NONE nothing is
        // logged.
        val retrofit = Retrofit.Builder()
                .baseUrl(BuildConfig.API_URL)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(PostUtils.gson))
                .client(OkHttpClient.Builder()
                        .addInterceptor(HeaderInterceptor())
                        .addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE))
                        .build())
                .build()
        api = retrofit.create(PositiveApi::class.java)
    }

    /**
     * Sends the stored refresh token in a JSON body to api.login and returns the response body, or
     * null if the server sends none. It calls executeRequest directly, so a failed refresh throws
     * at once instead of starting another refresh.
     */
    private fun refreshSession(): JsonObject? {
        return executeRequest(object : RequestExecutor<JsonObject> {
            override fun execute(): Call<JsonObject> {
                val jo: JsonObject = JsonObject()
                PostUtils.putRefreshToken(jo, user.refreshToken)
                return api.login(jo)
            }
        }).body
    }

    /**
     * On a 2xx status it returns the headers and body, and the body may be null (always null for
     * Void calls). On any other status it throws. It throws ApiException when the error body is
     * JSON carrying an error code, and a bare RuntimeException otherwise. Network failures from
     * execute() propagate as IOException.
     */
    private fun <T : Any?> executeRequest(executor: RequestExecutor<T>): ServerResult<T?> {
        // executor.execute() makes a new Call on each invocation. A Retrofit Call can be executed
        // only once, so a retry must ask the executor for a new Call rather than reuse this one.
        val response: Response<T> = executor.execute().execute()
        if (response.isSuccessful) {
            return ServerResult(response.headers(), response.body())
        }

        // The error body can be read only once, so it is parsed into jExc here and every later
        // field is taken from that object.
        val jExc: JsonObject? = response.errorBody()?.string()?.let { s -> PostUtils.parseJson(s) }
        val code: String? = jExc?.let { s -> PostUtils.getErrorCode(s) }
        // Without an error code, for example an error body that is not JSON or a JSON object with
        // no code, control falls through to the RuntimeException below, and the status code is not
        // kept.
        if (null != code) {
            throw ApiException(response.code(), code, jExc?.let { s -> PostUtils.getErrorMessage(s) }, jExc?.let { s -> PostUtils.getErrorDetails(s) })
        }

        throw RuntimeException()
    }

    // On a 401 the session tokens are refreshed and the request is sent once more.
    private fun <T : Any?> executeWithReauth(executor: RequestExecutor<T>): ServerResult<T?> {
        // The token this request is sent with, to tell whether another call has refreshed since.
        val sentToken: String? = user.token
        try {
            return executeRequest(executor)
        } catch (ex: Throwable) {

            // IOExceptions, the bare RuntimeException from executeRequest and ApiExceptions with
            // any status other than 401 are rethrown unchanged, with no refresh.
            if (ex !is ApiException || ex.statusCode != 401) {
                throw ex
            }
            // The refresh goes through executeRequest, not this method, so a failing refresh
            // cannot loop. If it throws, that exception leaves this catch in place of the original
            // 401.
            // Only one refresh runs at a time. A request whose token was already replaced by
            // another call's refresh is repeated with the new token instead.
            synchronized(this) {
                // Example: threads A and B both send with token t1 and both get a 401. A enters
                // first and refreshes, so the stored token becomes t2. B then enters, sees t2 !=
                // t1, and retries without a second refresh.
                if (user.token != sentToken) {
                    return executeRequest(executor)
                }
                // If the refresh succeeds but returns no body, nothing is stored and the original
                // 401 is rethrown below.
                val loginResult: JsonObject? = refreshSession()
                if (null != loginResult) {
                    // Both tokens are stored before the retry, because HeaderInterceptor reads
                    // user.token when the retried request passes through it.
                    user.token = PostUtils.getAccessToken(loginResult)
                    user.refreshToken = PostUtils.getRefreshToken(loginResult)

                    if (null != loginResult) {
                        return executeRequest(executor)
                    }
                }

                // This is reached only when the refresh response had no body, and it rethrows the
                // original 401 ApiException.
                throw ex
            }
        }
    }

    /**
     * Like the other list methods, it returns a JsonObject built by toPagedResponse from the array
     * and the paging headers. pageKey is passed to the service as given, including null.
     */
    fun getCommunityTrendingPosts(pageKey: String?): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonArray> {
                override fun execute(): Call<JsonArray> {
                    return api.getCommunityTrendingPosts(pageKey)
                }
            }).run { toPagedResponse(this) }

    fun getCommunityNewPosts(pageKey: String?): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonArray> {
                override fun execute(): Call<JsonArray> {
                    return api.getCommunityNewPosts(pageKey)
                }
            }).run { toPagedResponse(this) }

    /**
     * Single-object endpoints return the body itself, which is null when the server answers with a
     * success status and no body.
     */
    fun getPost(postId: String): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.getPost(postId)
                }
            }).body

    fun getCommentPage(postId: String, pageKey: String?): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonArray> {
                override fun execute(): Call<JsonArray> {
                    return api.getCommunityPostComments(postId, pageKey)
                }
            }).run { toPagedResponse(this) }

    /**
     * Wraps the follower list with its paging headers. pageKey is passed through unchanged.
     */
    fun getUserFollowersPage(pageKey: String?): JsonObject? {
        return executeWithReauth(object : RequestExecutor<JsonArray> {
            override fun execute(): Call<JsonArray> {
                return api.getUserFollowers(pageKey)
            }
        }).run { toPagedResponse(this) }
    }

    /**
     * Returns the profile body for userId, or null on an empty success response.
     */
    fun getUserProfile(userId: String): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.getUser(userId)
                }
            }).body

    fun getCommunityUserPosts(userId: String, pageKey: String?): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonArray> {
                override fun execute(): Call<JsonArray> {
                    return api.getCommunityUserPosts(userId, pageKey)
                }
            }).run { toPagedResponse(this) }

    /**
     * The day string goes to api.getDay unchanged. Its format is decided by the service interface
     * and the server.
     */
    fun getDailyLog(day: String): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.getDay(day)
                }
            }).body

    fun getUserFollowing(): JsonArray? =
            executeWithReauth(object : RequestExecutor<JsonArray> {
                override fun execute(): Call<JsonArray> {
                    return api.getUserFollowing()
                }
            }).body

    fun getDays(): JsonArray? =
            executeWithReauth(object : RequestExecutor<JsonArray> {
                override fun execute(): Call<JsonArray> {
                    return api.getDays()
                }
            }).body

    fun getGym(): JsonArray? =
            executeWithReauth(object : RequestExecutor<JsonArray> {
                override fun execute(): Call<JsonArray> {
                    return api.getGym()
                }
            }).body

    /**
     * notused is forwarded to api.getModule unchanged, nullable as given.
     */
    fun getModuleOverview(moduleId: String, notused: String?): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.getModule(moduleId, notused)
                }
            }).body

    fun getModuleCategories(): JsonArray? =
            executeWithReauth(object : RequestExecutor<JsonArray> {
                override fun execute(): Call<JsonArray> {
                    return api.getModuleCategories()
                }
            }).body

    /**
     * Forwards all four ids, including the nullable notused, to api.getModuleComponent in the same
     * order.
     */
    fun getModuleComponentDetail(moduleId: String, stepId: String, componentId: String, notused: String?): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.getModuleComponent(moduleId, stepId, componentId, notused)
                }
            }).body

    /**
     * componentId may be null here and is forwarded unchanged to api.getModuleStep.
     */
    fun getModuleStepDetail(moduleId: String, stepId: String, componentId: String?): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.getModuleStep(moduleId, stepId, componentId)
                }
            }).body

    fun getModuleStepSummaryDetail(moduleId: String, stepId: String, componentId: String?): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.getModuleStepSummary(moduleId, stepId, componentId)
                }
            }).body

    fun getModuleWorksheetDetail(moduleId: String, stepId: String?): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.getModuleWorksheet(moduleId, stepId)
                }
            }).body

    /**
     * Both fromDate and pageKey may be null and are forwarded as given. The result is wrapped like
     * the other paged lists.
     */
    fun getPQLog(fromDate: String?, pageKey: String?): JsonObject? {
        return executeWithReauth(object : RequestExecutor<JsonArray> {
            override fun execute(): Call<JsonArray> {
                return api.getPQLog(fromDate, pageKey)
            }
        }).run { toPagedResponse(this) }
    }

    fun getPowers(): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.getPowers()
                }
            }).body

    fun getSaboteurs(): JsonArray? =
            executeWithReauth(object : RequestExecutor<JsonArray> {
                override fun execute(): Call<JsonArray> {
                    return api.getSaboteurs()
                }
            }).body

    /**
     * Calls api.getDaySchedule with the month string and returns its body.
     */
    fun getMonthlyStats(month: String): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.getDaySchedule(month)
                }
            }).body

    fun getNotificationsSeen(): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.getNotificationsSeen()
                }
            }).body

    fun getCommunityGroups(pageKey: String?): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonArray> {
                override fun execute(): Call<JsonArray> {
                    return api.getCommunityGroups(pageKey)
                }
            }).run { toPagedResponse(this) }

    fun getUserPendingFollowing(pageKey: String?): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonArray> {
                override fun execute(): Call<JsonArray> {
                    return api.getUserPendingFollowing(pageKey)
                }
            }).run { toPagedResponse(this) }

    /**
     * Sends the mark request with no body from this side and returns whatever object the server
     * sends back.
     */
    fun markNotificationsSeen(): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.markNotificationsSeen()
                }
            }).body

    // Wraps a list body together with the paging info from the X-Next-Page and X-Total headers.
    private fun toPagedResponse(sr: ServerResult<JsonArray?>): JsonObject? {
        // Example: with body [a, b] and headers X-Next-Page: 2 and X-Total: 57, the result holds
        // the array as data and a paging object with next page "2" and total 57. A missing header
        // passes null to putNextPage or putTotal.
        return JsonObject().let { v ->
            PostUtils.putData(v, sr.body)
            sr.headers.let { h ->
                PostUtils.putPaging(v, JsonObject().let { p ->
                    PostUtils.putNextPage(p, h["X-Next-Page"])
                    // X-Total must be a decimal integer when present. A non-numeric value makes
                    // Integer.parseInt throw NumberFormatException out of the calling method.
                    PostUtils.putTotal(p, h["X-Total"]?.let { t -> Integer.parseInt(t) })
                    p
                })
            }
            v
        }
    }

    /**
     * The liked flag selects the endpoint: true calls likeComment, false calls unlikeComment, both
     * with the same post and comment ids.
     */
    fun setCommentLiked(postId: String, commentId: String, liked: Boolean): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return if (liked) api.likeComment(postId, commentId) else api.unlikeComment(postId, commentId)
                }
            }).body

    /**
     * Same choice as setCommentLiked, but at post level: likePost for true, unlikePost for false.
     */
    fun setPostLiked(postId: String, liked: Boolean) : JsonObject?=
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                   return if (liked) api.likePost(postId) else api.unlikePost(postId)
                }
            }).body

    fun approveFollower(userId: String): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.approveFollower(userId)
                }
            }).body

    fun muteGroup(groupId: String) :JsonObject?=
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.muteGroup(groupId)
                }
            }).body

    /**
     * Sends the given array unchanged to api.createPqLog and returns the array the server sends
     * back.
     */
    fun postLog(log: JsonArray): JsonArray? =
            executeWithReauth(object : RequestExecutor<JsonArray> {
                override fun execute(): Call<JsonArray> {
                    return api.createPqLog(log)
                }
            }).body

    fun muteUser(userId: String): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.muteUser(userId)
                }
            }).body

    /**
     * Sends the array to api.createPowerPointsLog and returns the array the server sends back.
     */
    fun updateLog(log: JsonArray): JsonArray? =
            executeWithReauth(object : RequestExecutor<JsonArray> {
                override fun execute(): Call<JsonArray> {
                    return api.createPowerPointsLog(log)
                }
            }).body

    fun getFollowingGroups(): JsonArray? =
            executeWithReauth(object : RequestExecutor<JsonArray> {
                override fun execute(): Call<JsonArray> {
                    return api.getFollowingGroups()
                }
            }).body

    fun requestPqAtrophy(): JsonArray? =
            executeWithReauth(object : RequestExecutor<JsonArray> {
                override fun execute(): Call<JsonArray> {
                    return api.requestPqAtrophy()
                }
            }).body

    /**
     * A time is put in the body only when it is greater than zero. Example: startTime 0 and
     * endTime 5000 give a body with only the end time, and both at 0 give an empty object.
     */
    fun submitChallengeProgress(day: String, challengeId: String, startTime: Long, endTime: Long): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.saveChallengeProgress(day, challengeId, JsonObject().let { v ->
                        if (startTime > 0L) PostUtils.putStartTime(v, startTime)
                        if (endTime > 0L) PostUtils.putEndTime(v, endTime)
                        v
                    })

                }
            }).body

    /**
     * This overload posts into a group, and the type array is stored through putMedia, the same
     * way media is stored in the overload below.
     */
    fun createPost(groupId: String, text: String, type: JsonArray?): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.createGroupPost(groupId, JsonObject().let { v ->
                        PostUtils.putText(v, text)
                        PostUtils.putMedia(v, type)
                        v
                    })
                }
            }).body

    /**
     * Same rule as submitChallengeProgress: a start or end time of zero or less is left out of the
     * body.
     */
    fun submitFocusProgress(day: String, startTime: Long, endTime: Long): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.saveDayFocusProgress(day, JsonObject().let { v ->
                        if (startTime > 0L) PostUtils.putStartTime(v, startTime)
                        if (endTime > 0L) PostUtils.putEndTime(v, endTime)
                        v
                    })
                }
            }).body

    /**
     * Creates a post outside any group, using the same text and media body shape as the group
     * overload.
     */
    fun createPost(text: String, media: JsonArray?): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.createPost(JsonObject().let { v ->
                        PostUtils.putText(v, text)
                        PostUtils.putMedia(v, media)
                        v
                    })
                }
            }).body

    /**
     * The edit body carries only the active flag set to true, so no other post field is sent by
     * this call.
     */
    fun activatePost(postId: String) : JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.editPost(postId, JsonObject().let {
                        PostUtils.putActive(it, true)
                        it
                    })
                }
            }).body

    /**
     * commentId is passed to putParentId even when null. What the body holds then depends on
     * PostUtils.putParentId.
     */
    fun replyToComment(postId: String, text: String, commentId: String?): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.createComment(postId, JsonObject().let { v ->
                        PostUtils.putText(v, text)
                        PostUtils.putParentId(v, commentId)
                        v
                    })
                }
            }).body

    /**
     * Each pair becomes an object with a key and a value, in list order, inside the elements
     * array. An empty list still sends an empty array.
     */
    fun submitWorkout(day: String,  endTime: Long?, elements: List<Pair<String, JsonElement>>, extraElements: List<Pair<String, JsonElement>>?): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.saveReflectionProgress(day, JsonObject().let { v ->
                        if (endTime != null) PostUtils.putEndTime(v, endTime)
                        PostUtils.putElements(v, JsonArray().let { jgl ->

                            elements.forEach { pair ->
                                jgl.add(JsonObject().let {jo ->
                                    PostUtils.putKey(jo, pair.first)
                                    PostUtils.putValue(jo, pair.second)
                                    jo
                                })
                            }

                            jgl
                        })
                        // When extraElements is null the field is not added at all. An empty list
                        // adds an empty array.
                        if (extraElements != null)
                            PostUtils.putExtraElements(v, JsonArray().let { jgl ->
                                extraElements.forEach { pair ->

                                    jgl.add(JsonObject().let {v ->
                                        PostUtils.putKey(v, pair.first)
                                        PostUtils.putValue(v, pair.second)
                                        v
                                    })

                                }

                                jgl
                            })
                        v
                    })
                }
            }).body

    /**
     * pageKey is stored as the step id only when it is non-null, so null sends an empty object.
     */
    fun saveModuleProgress(moduleId: String, pageKey: String?): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.saveModuleProgress(moduleId, JsonObject().let { v ->
                        if (pageKey != null) PostUtils.putStepId(v, pageKey)
                        v
                    })
                }
            }).body

    /**
     * The id is written with putAmount and target with putTarget. Because the Call is typed Void,
     * a successful response always returns null.
     */
    fun markCaughtUp(date: String, id: Long, target: String): Void? =
            executeWithReauth(object : RequestExecutor<Void> {
                override fun execute(): Call<Void> {
                    return api.markCaughtUp(date, JsonObject().let { v ->
                        PostUtils.putAmount(v, id)
                        PostUtils.putTarget(v, target)
                        v
                    })
                }
            }).body

    fun createNewAvatar(type: String): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.createNewAvatar(type)
                }
            }).body

    /**
     * It returns the progress object that was passed in, not the response body. The response is
     * still checked, so a failure status throws as usual.
     */
    fun saveProgress(moduleId: String, componentId: String, progressId: String, progress: JsonObject): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.saveComponentProgress(moduleId, componentId, progressId, progress)
                }
            }).run { progress }

    /**
     * Returns the server's body after the delete, or null when the success response has none.
     */
    fun deleteComment(postId: String, commentId: String): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.deleteComment(postId, commentId)
                }
            }).body

    fun deletePost(postId: String) : JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.deletePost(postId)
                }
            }).body

    fun unfollowGroup(groupId: String): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.unfollowGroup(groupId)
                }
            }).body

    fun unfollowUser(userId: String): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.unfollowUser(userId)
                }
            }).body

    fun unmuteGroup(groupId: String): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.unmuteGroup(groupId)
                }
            }).body

    /**
     * query and pageKey are forwarded to api.exploreCommunity, and the array is wrapped with its
     * paging headers.
     */
    fun exploreCommunity(query: String, pageKey: String?): JsonObject? {
        return executeWithReauth(object : RequestExecutor<JsonArray> {
            override fun execute(): Call<JsonArray> {
                return api.exploreCommunity(query, pageKey)
            }
        }).run { toPagedResponse(this) }
    }

    fun unmuteUser(userId: String): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.unmuteUser(userId)
                }
            }).body

    /**
     * Wraps the address in a JSON object through putEmail before sending.
     */
    fun sendAssessmentEmail(userEmail: String): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.sendAssessmentEmails(JsonObject().let { v ->
                        PostUtils.putEmail(v, userEmail)
                        v
                    })
                }
            }).body

    /**
     * Sends the same text and media body shape as createPost, but to the update endpoint for
     * postId.
     */
    fun updatePost(postId: String, text: String, type: JsonArray?): JsonObject? {
        return executeWithReauth(object : RequestExecutor<JsonObject> {
            override fun execute(): Call<JsonObject> {
                return api.updatePost(postId, JsonObject().let { v ->
                    PostUtils.putText(v, text)
                    PostUtils.putMedia(v, type)
                    v
                })
            }
        }).run { body }
    }

    fun followGroup(groupId: String): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.followGroup(groupId)
                }
            }).body

    /**
     * The profile object is sent as given, with no fields added or removed here.
     */
    fun updateProfile(profile: JsonObject) : JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.updateCurrentUser(profile)
                }
            }).body

    fun followUser(userId: String): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.followUser(userId)
                }
            }).body

    /**
     * The file is streamed as the request body with the media type parsed from type.
     * HeaderInterceptor adds headers only when the host matches the API host, so an upload URL on
     * another host goes out without the access token or app headers.
     */
    fun uploadFile(url: String, file: File, type: String) : Void? =
            executeWithReauth(object : RequestExecutor<Void> {
                override fun execute(): Call<Void> {
                    return api.uploadFile(url, RequestBody.create(MediaType.parse(type), file))
                }
            }).body

    fun getAppSettings(): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.getAppSettings()
                }
            }).body

    fun getAssessment(): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.getAssessment()
                }
            }).body

    /**
     * The notification list is wrapped with its paging headers like the other community lists.
     */
    fun getCommunityNotifications(pageKey: String?): JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonArray> {
                override fun execute(): Call<JsonArray> {
                    return api.getCommunityNotifications(pageKey)
                }
            }).run { toPagedResponse(this) }

    fun getGroup(groupId: String) : JsonObject? =
            executeWithReauth(object : RequestExecutor<JsonObject> {
                override fun execute(): Call<JsonObject> {
                    return api.getGroup(groupId)
                }
            }).body

    fun getGroupPosts(groupId: String, pageKey: String?): JsonObject? {
        return executeWithReauth(object : RequestExecutor<JsonArray> {
            override fun execute(): Call<JsonArray> {
                return api.getCommunityGroupPosts(groupId, pageKey)
            }
        }).run { toPagedResponse(this) }
    }

    fun getCommunityFollowingPosts(pageKey: String?): JsonObject? {
        return executeWithReauth(object : RequestExecutor<JsonArray> {
            override fun execute(): Call<JsonArray> {
                return api.getCommunityFollowingPosts(pageKey)
            }
        }).run { toPagedResponse(this) }
    }

    fun getEndOfWeeksDays(): JsonArray? =
            executeWithReauth(object : RequestExecutor<JsonArray> {
                override fun execute(): Call<JsonArray> {
                    return api.getEndOfWeeksDays()
                }
            }).body

    // region Auth plumbing

    private interface RequestExecutor<T> {
        fun execute(): Call<T>
    }

    /**
     * Keeps the response headers beside the body, so toPagedResponse can read X-Next-Page and
     * X-Total.
     */
    private data class ServerResult<T>(val headers: Headers, val body: T)

    // Adds the client headers to requests for the API host; the token endpoint gets no access token.
    private inner class HeaderInterceptor : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            val builder = chain.request().newBuilder()
            // Pairs the request host with its encoded path, which are the two values the checks
            // below compare.
            val tokens = chain.request().url().run { Pair(host(), encodedPath()) }
            // Requests whose host differs from the configured API host pass through with no added
            // headers.
            if (Uri.parse(BuildConfig.API_URL).host == tokens.first) {
                // The path must match exactly, so any other path on the API host gets the access
                // token. refreshSession's login call must therefore go to this exact path if it is
                // to be sent without an access token.
                if ("/v1.3/auth/tokens" != tokens.second) {
                    // With no stored token the interceptor throws before the request is sent. The
                    // plain RuntimeException is not an ApiException, so executeWithReauth rethrows
                    // it rather than refreshing.
                    builder.addHeader("x-access-token", user.token ?: throw RuntimeException())
                    // When the debug flag is set, each request carries the device's current time
                    // formatted in UTC.
                    if (user.isDebugUseLocalTime) {
                        builder.addHeader("x-debug-date", UtcDateFormat().format(Date()))
                    }
                }
                // The app identity and version strings are fixed text, while the OS level and
                // model come from the device's Build values.
                builder.addHeader("User-Agent", "com.zenrivel.mobile:and-1.4.37.93")
                builder.addHeader("x-app-version", "and-1.4.37.93")
                builder.addHeader("x-os-version", Build.VERSION.SDK_INT.toString())
                builder.addHeader("x-model-version", Build.MODEL)
            }
            return chain.proceed(builder.build())
        }
    }

    /**
     * The 'Z' in the pattern is a literal character, and init sets the zone to UTC so that the
     * suffix matches the time shown. A new instance is made per request, so no instance is shared
     * between threads.
     */
    private class UtcDateFormat : SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US) {
        init {
            this.timeZone = TimeZone.getTimeZone("UTC")
        }
    }

    // endregion
}
