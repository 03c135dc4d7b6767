/*
 * Shows the feed of one community user, whose id must arrive in the launching intent. The
 * activity-scoped SubscriptionViewModel is initialised with that id once, and then its state
 * drives the toolbar. When the first item is the viewer's own profile, a connections menu appears,
 * and any notification tagged for that item is cancelled. Follow and mute actions from the feed
 * are forwarded to the same view model.
 */
package com.zenrivel.mobile.ui.social_network.user

import com.zenrivel.mobile.util.userId
import com.zenrivel.mobile.util.userName
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.community2.SubscriptionViewModel
import com.zenrivel.mobile.ui.social_network.SocialNetworkFeed
import com.zenrivel.mobile.ui.social_network.connections.showUserConnections

class SocialNetworkUserActivity : SocialNetworkFeed<SubscriptionViewModel>() {

	private val userId: String by lazy {
		// Evaluated on first access, so a launching intent without a user id fails here rather
		// than at construction.
		intent.userId ?: throw RuntimeException()
	}

	private val notificationManager: NotificationManager by lazy {
		getSystemService(NOTIFICATION_SERVICE) as NotificationManager
	}

	/**
	 * Each access asks the provider, which hands back the one instance kept for this activity
	 * across configuration changes.
	 */
	override val viewModel: SubscriptionViewModel
		get() = ViewModelProvider(this)[SubscriptionViewModel::class.java]

	private val presenter: CommunityUserAdapter by lazy { CommunityUserAdapter() }

	override val adapter: CommunityUserAdapter get() = presenter

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Only request code 7 leads to a reload; other results go to the superclass alone.
		if (requestCode == 7) {
			viewModel.refresh()
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_community_user)

		// After a configuration change the activity keeps its view model, which holds this user.
		if (lastNonConfigurationInstance == null) {
			viewModel.init(this, userId)
		}

		toolbar?.title = intent.userName ?: getString(R.string.user)

		viewModel.state.observe(this) { pres ->
			pres.data?.takeIf { it.size() > 0 }?.get(0)?.asJsonObject?.let { message ->
				if (PostUtils.isOwnProfile(message)) {
					// Clearing first keeps repeated state emissions from stacking duplicate menu
					// items.
					toolbar?.menu?.clear()
					toolbar?.inflateMenu(R.menu.community_user)
					toolbar?.setOnMenuItemClickListener {
						when (it.itemId) {
							R.id.connections -> {
								this.showUserConnections()
								true
							}
							else -> false
						}
					}
				}
				// Dismiss the notification that belongs to this post, if any
				PostUtils.getNotificationTag(message)?.let { tag ->
					notificationManager.cancel(tag, 0)
				}
			}
		}
	}

	override fun onFollowUser(userId: String, subscribed: Boolean) {
		viewModel.toggleSubscription(subscribed)
	}

	override fun onMuteUser(userId: String, muted: Boolean) {
		viewModel.setNotifications(muted)
	}
}
