package com.zenrivel.mobile.ui.sage

import com.zenrivel.mobile.repository.getLevelProgress
import com.zenrivel.mobile.repository.getLevelTitle
import com.zenrivel.mobile.repository.getDescription
import com.zenrivel.mobile.repository.getTitle
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.Glide
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.audio.AudioLauncher
import com.zenrivel.mobile.ui.base.UIFragment
import com.zenrivel.mobile.ui.viewmodel.SageLevelUpViewModel
import com.zenrivel.mobile.ui.widget.AudioToolCard
import com.zenrivel.mobile.ui.widget.SageView

class SageFragment : UIFragment() {

    private val sageView by ViewHolder<SageView>(R.id.sage)

    private val nonAudioToolsContainer by ViewHolder<LinearLayout>(R.id.non_audio_tool_container)
    private val audioToolsContainer by ViewHolder<LinearLayout>(R.id.audio_tool_container)

    private val caughtUpDay get() = arguments?.getString("extra_caught_up_day", null)

    /**
     * Falls back to "explore" when the argument is absent.
     */
    private val sageKey get() = arguments?.getString("extra_sage_key") ?: "explore"

    /**
     * Activity-scoped, so this is the same instance SagePowerActivity uses. It is null while the
     * fragment is detached.
     */
    private val viewModel get() = activity?.let { ViewModelProviders.of(it).get(SageLevelUpViewModel::class.java) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, so a
        // recreated view does not add a second observer.
        viewModel?.levelUpLiveData?.observe(viewLifecycleOwner, ToolsObserver())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_sage, container, false)
    }

    private fun getIconRes(powerKey: String): Int? {
        return when (powerKey) {
            "explore" -> R.drawable.ic_explore
            "empathize" -> R.drawable.ic_empathize
            "navigate" -> R.drawable.ic_navigate
            "innovate" -> R.drawable.ic_innovate
            "activate" -> R.drawable.ic_activate
            else -> null
        }
    }

    private fun getTitleRes(powerKey: String): Int? {
        return when (powerKey) {
            "explore" -> R.string.explore
            "empathize" -> R.string.empathize
            "navigate" -> R.string.navigate
            "innovate" -> R.string.innovate
            "activate" -> R.string.activate
            else -> null
        }
    }

    private fun getPowerTitleRes(powerKey: String): Int? {
        return when (powerKey) {
            "explore" -> R.string.explore_power
            "empathize" -> R.string.empathize_power
            "navigate" -> R.string.navigate_power
            "innovate" -> R.string.innovate_power
            "activate" -> R.string.activate_power
            else -> null
        }
    }

    /**
     * Rebuilds the sage header and both tool lists from scratch on every emission.
     */
    inner class ToolsObserver : Observer<JsonObject?> {

        override fun onChanged(message: JsonObject?) {
            // Progress falls back to 0 when the message is null or carries no progress.
            sageView?.setLevelProgress(message.getLevelProgress() ?: 0f)
            sageView?.setLevelTitle(message?.let { it.getLevelTitle() })

            getIconRes(sageKey)?.let {
                sageView?.setIcon(it)
            }
            getTitleRes(sageKey)?.let {
                sageView?.setTitle(it)
            }

            // Both containers are cleared first so repeated emissions do not duplicate tools.
            nonAudioToolsContainer?.removeAllViews()
            audioToolsContainer?.removeAllViews()

            // Every content item must be a JSON object for asJsonObject. Items without a type are
            // skipped, and types other than text, image or audio add nothing.
            PostUtils.getContentItems(message)?.map { it.asJsonObject }?.forEach { contentItem ->
                when (PostUtils.getContentType(contentItem) ?: return@forEach) {
                    "text", "image" -> nonAudioToolsContainer?.let { viewGroup ->
                        LayoutInflater.from(context)
                            .inflate(R.layout.list_item_tool, nonAudioToolsContainer, false)
                            .let { item ->
                                item.findViewById<ImageView?>(R.id.icon)?.let { imageView ->
                                    if (PostUtils.isLocked(contentItem)) {
                                        // Locked tools show the lock artwork and their remote icon
                                        // is not loaded.
                                        imageView.setBackgroundResource(R.drawable.ic_tool_icon_locked_background)
                                        imageView.setImageResource(R.drawable.ic_tool_icon_locked)
                                    } else {
                                        // The Glide request is bound to the fragment's lifecycle.
                                        // With no URL, the icon stays empty.
                                        PostUtils.getIconUrl(contentItem)?.let { url ->
                                            Glide.with(this@SageFragment).load(url).into(imageView)
                                        }
                                    }
                                }

                                item.findViewById<TextView?>(R.id.learn_more)?.let { learnMore ->
                                    if (PostUtils.getLearnMoreUrl(contentItem) != null) {
                                        // Shown only when a learn-more URL exists, but the tap
                                        // opens the audio screen as "tool_description" with the
                                        // whole item.
                                        learnMore.visibility = View.VISIBLE
                                        learnMore.setOnClickListener {
                                            activity?.let {
                                                AudioLauncher.startAudioActivity(
                                                    it,
                                                    "tool_description",
                                                    R.color.orange_color,
                                                    R.drawable.ic_tool_audio_background,
                                                    contentItem,
                                                    getPowerTitleRes(sageKey)?.let { res -> getString(res) }
                                                        ?: ""
                                                )
                                            }
                                        }
                                    } else {
                                        learnMore.visibility = View.GONE
                                    }
                                }

                                item.findViewById<TextView?>(R.id.description)?.let {
                                    it.text = getString(
                                        R.string.unlock_tools_format_string,
                                        contentItem.getTitle()
                                    )
                                }
                                // Inflated without attaching, so the parent's layout params apply,
                                // and then added here.
                                viewGroup.addView(item)
                            }
                    }

                    "audio" -> audioToolsContainer?.let { viewGroup ->
                        (LayoutInflater.from(context)
                            .inflate(
                                R.layout.list_item_audio_tool_card,
                                audioToolsContainer,
                                false
                            ) as AudioToolCard).let { card ->
                            card.title = contentItem.getTitle()
                            card.description = contentItem.getDescription()
                            card.isLocked = PostUtils.isLocked(contentItem)
                            card.isNew = PostUtils.isNew(contentItem)
                            card.setOnClickListener {
                                activity?.let {
                                    // isNew is read at tap time. The first open of a new tool
                                    // saves false for its tool id.
                                    if (card.isNew) {
                                        viewModel?.savePreference(PostUtils.getToolId(contentItem), false)
                                    }
                                    // The power title becomes an empty string when the key is
                                    // unknown.
                                    AudioLauncher.startAudioActivity(
                                        it,
                                        "tool",
                                        R.color.orange_color,
                                        R.drawable.ic_tool_audio_background,
                                        contentItem,
                                        getPowerTitleRes(sageKey)?.let { res -> getString(res) } ?: "",
                                        caughtUpDay
                                    )
                                }
                            }
                            viewGroup.addView(card)
                        }
                    }
                }
            }
        }
    }
}
