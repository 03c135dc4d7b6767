/*
 * Fragment form of the community user screen, reading the SubscriptionViewModel owned by its host
 * activity rather than one of its own. After the view exists it observes that model's state and,
 * when the first item is the viewer's own profile, replaces the toolbar menu with a connections
 * entry.
 */
package com.zenrivel.mobile.ui.social_network.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.community2.SubscriptionViewModel
import com.zenrivel.mobile.ui.social_network.connections.showUserConnections
import com.zenrivel.mobile.ui.social_network.feed.BaseSocialFragment

class SocialNetworkUserFragment : BaseSocialFragment<SubscriptionViewModel>() {

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_community_user, container, false)
	}

	private val presenter: CommunityUserAdapter by lazy { CommunityUserAdapter() }

	override val feedAdapter: CommunityUserAdapter get() = presenter

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		controller?.state?.observe(lifecycleOwner) { pres ->
			pres.data?.takeIf { it.size() > 0 }?.get(0)?.asJsonObject?.let { message ->
				if (PostUtils.isOwnProfile(message)) {
					toolbar?.menu?.clear()
					toolbar?.inflateMenu(R.menu.community_user)
					toolbar?.setOnMenuItemClickListener {
						when (it.itemId) {
							R.id.connections -> {
								// Without a context nothing opens, yet the click still counts as
								// handled.
								context?.showUserConnections()
								true
							}
							else -> false
						}
					}
				}
			}
		}
	}

	/**
	 * Returns null while the fragment has no activity, in which case onViewCreated observes
	 * nothing.
	 */
	override val controller: SubscriptionViewModel? get() {
		return activity?.let { ViewModelProvider(it).get(SubscriptionViewModel::class.java) }
	}
}
