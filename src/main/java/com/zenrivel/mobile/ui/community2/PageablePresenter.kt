package com.zenrivel.mobile.ui.community2

import com.zenrivel.mobile.repository.getMediaList
import c.b.c.i_2
import c.b.c.o
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.util.toJsonObjects

abstract class PageablePresenter : CommunityStateHolder() {

    object PostChecker {

        /**
         * Skips null posts and posts without a media list.
         */
        fun checkPosts(post: o?) {
            post ?: return
            val mediaList = post.getMediaList() ?: return
            val jsonObjects = mediaList.toJsonObjects() ?: return
            jsonObjects.forEach {
                PostUtils.validate(it, "post")
            }
        }
    }

    /**
     * A null nextPage starts a first load; otherwise the page is appended. Each branch ignores
     * calls while its own loading flag is set.
     */
    override fun fetchPage(nextPage: String?) {
        if (nextPage == null) {
            if (!state.isLoading) {
                setLoading()
                subscribe({ header ->
                    PostUtils.validate(header, "header")
                    // nextPage is null here, so this requests the first page.
                    subscribeTo(nextPage, {
                        PostChecker.checkPosts(it)
                        // The header goes first, followed by the items of the first page
                        val mediaList = i_2()
                        if (header != null) {
                            mediaList.v(header)
                        }
                        mediaList.x(it.getMediaList())
                        // The first page's own media list is replaced by the header-prefixed list
                        // before it is published.
                        PostUtils.setMediaList(it, mediaList)
                        setResult(it)
                    }, this::setError)
                }, this::setError)
            }
        } else {
            if (!state.isNextLoading) {
                setNextLoading()
                subscribeTo(nextPage, {
                    PostChecker.checkPosts(it)
                    appendPage(it)
                }, this::setNextError)
            }
        }
    }

    abstract fun subscribe(onSuccess: (o) -> Unit, onError: (Throwable) -> Unit)
    abstract fun subscribeTo(nextPage: String?, onSuccess: (o) -> Unit, onError: (Throwable) -> Unit)
}
