/*
 * Drives a toolbar and three progress views from LiveData on the DashboardViewModel scoped to the
 * host activity. onAttach loads AppSettings first. The observers registered in onViewCreated use
 * those settings to size the reps and muscle views, falling back to fixed defaults when they are
 * null. The avatar URL is loaded with Glide into the toolbar's profile menu item, and tapping that
 * item opens the profile screen.
 */
package com.zenrivel.mobile.ui.main

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.zenrivel.mobile.R
import com.zenrivel.mobile.calc.AppSettings
import com.zenrivel.mobile.ui.base.UIFragment
import com.zenrivel.mobile.ui.dashboard.DashboardViewModel
import com.zenrivel.mobile.ui.profile.startProfile
import com.zenrivel.mobile.ui.widget.PQChargeProgressView
import com.zenrivel.mobile.ui.widget.PQMuscleProgressView
import com.zenrivel.mobile.ui.widget.PQRepsProgressView

open class AvatarToolbarFragment : UIFragment() {

    private val pqChargeProgressView: PQChargeProgressView? by ViewHolder(R.id.pq_charge)
    private val pqRepsProgressView: PQRepsProgressView? by ViewHolder(R.id.pq_reps)
    private val pqMuscleProgressView: PQMuscleProgressView? by ViewHolder(R.id.pq_muscle)
    private val profileIndicator: View? by ViewHolder(R.id.profile_indicator)
    private val toolbar: Toolbar? by ViewHolder(R.id.toolbar)

    /**
     * Null until onAttach runs; every read uses a safe call with a default.
     */
    private var calculator: AppSettings? = null

    // The view model is shared with the host activity
    private fun getViewModel(): DashboardViewModel? {
        // Returns null while detached, in which case no observer below is registered.
        return activity?.let {
            ViewModelProviders.of(it).get(DashboardViewModel::class.java)
        }
    }

    /**
     * A null drawable restores the bundled avatar icon. Nothing happens if the toolbar or its
     * profile item is absent.
     */
    private fun updateAvatarIcon(drawable: Drawable?) {
        toolbar
                ?.menu
                ?.findItem(R.id.profile)
                ?.apply {
                    if (drawable == null) {
                        setIcon(R.drawable.ic_avatar)
                    } else {
                        icon = drawable
                    }
                }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar?.apply {
            inflateMenu(R.menu.avatar)
            setOnMenuItemClickListener(Toolbar.OnMenuItemClickListener { item ->
                val isProfileItemClicked = item?.itemId == R.id.profile
                if (isProfileItemClicked) {
                    activity?.startProfile()
                }
                // Returns true only for the profile item and reports every other item as
                // unhandled.
                return@OnMenuItemClickListener isProfileItemClicked
            })
        }

        getViewModel()?.timedCount
                ?.observe(
                        lifecycleOwner,
                        Observer<Int> {
                            // Without settings the reps goal is 36, and a null count shows as 0.
                            pqRepsProgressView?.maxReps = calculator?.targetRepsPerDay ?: 36
                            pqRepsProgressView?.reps = it ?: 0
                        })

        getViewModel()?.floatLive
                ?.observe(
                        lifecycleOwner,
                        Observer<Float> {
                            // The charge is truncated, so for example 72.9 shows as 72.
                            pqChargeProgressView?.charge = it?.toInt() ?: 0
                        })

        getViewModel()?.muscleValue
                ?.observe(
                        lifecycleOwner,
                        Observer<Float> {
                            pqMuscleProgressView?.progress = it ?: 0f
                            // Level and threshold are looked up by the whole part of the value, so
                            // 14.6 uses 14. The max falls back to 100 when the settings or the
                            // threshold are missing.
                            pqMuscleProgressView?.level = calculator?.getTitleForMuscle(it?.toInt() ?: 0)
                            pqMuscleProgressView?.max = calculator?.getMuscleThreshold(it?.toInt() ?: 0)?.toFloat() ?: 100f
                        })

        // The indicator is shown only while the flag is true and is collapsed with GONE otherwise.
        getViewModel()?.profileFlag
                ?.observe(
                        lifecycleOwner,
                        Observer<Boolean> { isHighlighted ->
                            profileIndicator
                                    ?.visibility = if (isHighlighted) View.VISIBLE else View.GONE
                        })

        getViewModel()?.avatarLive
                ?.observe(
                        lifecycleOwner,
                        Observer<String?> { url ->
                            if (url == null) {
                                updateAvatarIcon(null)
                            } else {
                                // Binding the load to this fragment lets Glide cancel it when the
                                // fragment's lifecycle ends.
                                Glide.with(this)
                                        .load(url)
                                        .apply(RequestOptions().circleCrop())
                                        .into(object : CustomTarget<Drawable>() {
                                            override fun onResourceReady(resource: Drawable,
                                                                         transition: Transition<in Drawable>?) {
                                                updateAvatarIcon(resource)
                                            }

                                            // A cleared load drops the avatar drawable and shows the default icon.
                                            override fun onLoadCleared(placeholder: Drawable?) = updateAvatarIcon(placeholder)
                                        })
                            }
                        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Loaded here so it is ready before onViewCreated registers the observers that read it.
        this.calculator = AppSettings.getInstance(context)
    }
}
