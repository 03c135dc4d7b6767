/*
 * Loads a paged list: a null cursor starts a fresh load that fetches a header and then the first
 * page, while a cursor fetches the following page. Subclasses supply both fetches, and the loading
 * flags in state skip a request while one of the same kind is pending.
 */
package com.zenrivel.mobile.ui.community2

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.util.toJsonObjects

abstract class PageablePresenter : CommunityStateHolder() {

    object PostChecker {

        /**
         * Validates each media entry of a post; a missing post, media list or conversion stops
         * without error.
         */
        fun checkPosts(post: JsonObject?) {
            post ?: return
            val mediaList = PostUtils.toMediaList(post) ?: return
            val jsonObjects = mediaList.toJsonObjects() ?: return
            jsonObjects.forEach {
                PostUtils.validate(it, "post")
            }
        }
    }

    override fun onQueryChanged(nextPage: String?) {
        if (nextPage == null) {
            if (!state.isLoading) {
                setLoading()
                subscribe({ header ->
                    PostUtils.validate(header, "header")
                    // The first page is requested only after the header arrives, so the header can
                    // be placed ahead of its items.
                    subscribeTo(nextPage, {
                        PostChecker.checkPosts(it)
                        // The header goes first, followed by the items of the first page
                        val mediaList = JsonArray()
                        if (header != null) {
                            mediaList.add(header)
                        }
                        mediaList.addAll(PostUtils.toMediaList(it))
                        // Writes the combined list back into the page before it is passed to
                        // setData.
                        PostUtils.putData(it, mediaList)
                        setData(it)
                    }, this::setError)
                }, this::setError)
            }
        } else {
            if (!state.isNextLoading) {
                setNextLoading()
                subscribeTo(nextPage, {
                    PostChecker.checkPosts(it)
                    setNextPage(it)
                }, this::setNextError)
            }
        }
    }

    abstract fun subscribe(onSuccess: (JsonObject?) -> Unit, onError: (Throwable) -> Unit)
    abstract fun subscribeTo(nextPage: String?, onSuccess: (JsonObject) -> Unit, onError: (Throwable) -> Unit)
}
