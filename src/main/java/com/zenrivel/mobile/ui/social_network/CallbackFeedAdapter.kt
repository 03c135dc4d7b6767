/*
 * Adds nullable callback slots to the feed adapter that subclasses and their view holders call
 * when the user interacts with a row. The hosting screen assigns only the ones it needs. The
 * callers shown use ?.invoke, so an unassigned callback makes that tap do nothing.
 */
package com.zenrivel.mobile.ui.social_network

import com.google.gson.JsonObject

abstract class CallbackFeedAdapter(isPaged: Boolean) : FeedAdapter(isPaged) {
    /**
     * GroupsHeaderAdapter calls this with null from the create-post button, so handlers must
     * accept a missing post.
     */
    var postClickListener: ((JsonObject?) -> Unit)? = null
    var topicClickListener: ((String) -> Unit)? = null
    var userActionListener: ((String, String?) -> Unit)? = null
    var shareListener: ((String, String?) -> Unit)? = null
    var linkClickListener: ((String) -> Unit)? = null
    var profileClickListener: ((String) -> Unit)? = null
    var likeListener: ((String, Boolean) -> Unit)? = null
    var reportListener: ((String, String, Boolean) -> Unit)? = null
    var mediaSelectListener: ((ArrayList<String>, Int) -> Unit)? = null
    var followListener: ((String, Boolean) -> Unit)? = null
    var joinListener: ((String, Boolean) -> Unit)? = null
    var refreshListener: (() -> Unit)? = null
    var groupClickListener: ((JsonObject) -> Unit)? = null
    var bookmarkListener: ((String, Boolean) -> Unit)? = null
    var muteListener: ((String, Boolean) -> Unit)? = null
    var commentClickListener: ((JsonObject) -> Unit)? = null
}
