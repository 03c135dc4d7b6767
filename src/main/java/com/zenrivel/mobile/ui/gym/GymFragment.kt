/*
 * Rebuilds a list of gym sections, each holding up to three cards, whenever the JSON array from an
 * activity-scoped view model changes. ItemsObserver clears the container, then fills each card
 * with a minute label, a type-based icon and a lock or new indicator. Unlocked cards start the
 * audio activity and clear a new item's flag through the view model. Locked cards open a single
 * locked-item dialog.
 */
package com.zenrivel.mobile.ui.gym

import com.zenrivel.mobile.repository.getHeader
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.gson.JsonArray
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.audio.startAudioActivity
import com.zenrivel.mobile.ui.main.AvatarToolbarFragment
import com.zenrivel.mobile.ui.viewmodel.GymDataViewModel
import com.zenrivel.mobile.ui.viewmodel.DashboardViewModel2

class GymFragment : AvatarToolbarFragment() {
    private val gymContainer by ViewHolder<LinearLayout>(R.id.gym_container)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_gym, container, false)

    // The factory itself is an activity-scoped view model
    private fun getViewModel(): GymDataViewModel? = activity?.let {
        // Both lookups are scoped to the activity, so one GymDataViewModel is shared there. The
        // factory is only used when none exists yet.
        ViewModelProviders.of(it, ViewModelProviders.of(it).get(DashboardViewModel2::class.java)).get(GymDataViewModel::class.java)
    }

    private fun showLockedDialog(message: String) {
        val manager = childFragmentManager
        // The tag check keeps repeated taps from stacking a second locked dialog while one is
        // already showing.
        if (manager.findFragmentByTag("item_locked_tag") == null) {
            val dialog = newLockedDialog(message)
            val transaction = manager.beginTransaction()
            transaction.setCustomAnimations(-1, -1)
            dialog.show(transaction, "item_locked_tag")
        }
    }

    @SuppressLint("ResourceType")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to viewLifecycleOwner, so the observer stops when the view is destroyed. With no
        // activity, nothing is observed.
        getViewModel()?.getGymLoader()?.observe(viewLifecycleOwner, ItemsObserver(this))
    }

    private class ItemsObserver(private val fragment: GymFragment) : Observer<JsonArray?> {
        override fun onChanged(mediaList: JsonArray?) {
            if (mediaList == null) {
                return
            }

            // Clearing first makes each emission replace the list instead of appending to it.
            fragment.gymContainer?.removeAllViews()
            for (media in mediaList.map { it.asJsonObject }) {
                // Inflated against the container to get its layout params, but not attached,
                // because addView attaches it.
                fragment.gymContainer?.addView(fragment.layoutInflater.inflate(R.layout.list_item_gym_section, fragment.gymContainer, false).apply {
                    if (this is GymSectionWidget) {
                        header?.text = media?.let { it.getHeader() }
                        PostUtils.getItems(media)?.map { it.asJsonObject }?.forEachIndexed { index, gymEntity ->
                            cardAt(index)?.let {
                                // Only slots that receive an item are made visible. Unused slots
                                // keep their layout visibility.
                                it.visibility = View.VISIBLE
                                it.title?.let {
                                    // The duration is divided by 60 and rounded. For example, 150
                                    // gives 2.5, which rounds to 3. A missing or unparsable value
                                    // shows 0.
                                    it.text = fragment.getString(R.string.gym_item_title_format, Math.round((PostUtils.getIntOrNull(PostUtils.getDuration(gymEntity)) ?: 0) / 60f))
                                }
                                // The icon follows the section's type, so all cards in one section
                                // share it.
                                it.icon?.setImageResource(getCardBackgroundRes(PostUtils.getType(media)))
                                if (PostUtils.getLock(gymEntity) == null) {
                                    it.lockIndicator?.visibility = View.GONE
                                    it.setOnClickListener { view ->
                                        val context = view.context
                                        val background = getAudioBackgroundRes(PostUtils.getType(media))
                                        // The color follows which slot was clicked. The first slot
                                        // falls to the default.
                                        val mainColor = when(view.id) {
                                            R.id.second -> R.color.color_gym_5min
                                            R.id.third -> R.color.color_gym_12min
                                            else -> R.color.color_gym_2min
                                        }
                                        // A section without a header throws here, at click time,
                                        // not while the list is built.
                                        context.startAudioActivity(
                                                "gym",
                                                mainColor,
                                                background,
                                                gymEntity,
                                                media.getHeader()
                                                        ?: throw java.lang.RuntimeException("Header expected"))

                                        // After playback starts, a new item's id is sent to the
                                        // view model with false to clear its new state.
                                        if (PostUtils.isNew(gymEntity)) {
                                            fragment.getViewModel()?.updateSetting(PostUtils.getId(gymEntity), false)
                                        }

                                    }
                                    it.newIndicator?.visibility = if (PostUtils.isNew(gymEntity)) View.VISIBLE else View.GONE
                                } else {
                                    it.lockIndicator?.visibility = View.VISIBLE
                                    it.newIndicator?.visibility = View.GONE
                                    it.setOnClickListener {
                                        // A locked item must carry a lock message, otherwise the
                                        // click throws.
                                        fragment.showLockedDialog(PostUtils.getLockMessage(gymEntity)
                                                ?: throw RuntimeException())
                                    }
                                }
                            }
                        }
                    }
                })
            }
        }
    }

    companion object {
        /**
         * Unknown or null types fall back to the yin-yang drawable, the same one used for "tense".
         */
        private fun getAudioBackgroundRes(mediaType: String?): Int =
                when (mediaType) {
                    "moving" -> R.drawable.ic_moving_audio_backround
                    "tense" -> R.drawable.ic_yin_yang_audio_background
                    "sitting" -> R.drawable.ic_sitting_audio_background
                    "tactile" -> R.drawable.ic_hand_ok_audio_background
                    else -> R.drawable.ic_yin_yang_audio_background
                }

        private fun getCardBackgroundRes(mediaType: String?): Int =
                when (mediaType) {
                    "moving" -> R.drawable.ic_moving_card_background
                    "tense" -> R.drawable.ic_yin_yang_card_background
                    "sitting" -> R.drawable.ic_sitting_card_backgroud
                    "tactile" -> R.drawable.ic_hand_ok_card_background
                    else -> R.drawable.ic_yin_yang_card_background
                }
    }
}
