/*
 * Receives the tag and item id of a confirmed deletion.
 */
package com.zenrivel.mobile.ui.social_network.post

interface DeleteItemListener {

    fun onDeleteItem(tag: String, id: String)
}
