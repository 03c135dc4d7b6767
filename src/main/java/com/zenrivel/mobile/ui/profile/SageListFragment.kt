/*
 * Shows the sage powers in a vertical RecyclerView, fed by powerPointsSource of the same
 * activity-scoped ProfileViewModel2 that the saboteur profile uses. Each non-null emission builds
 * a fresh SagePowerAdapter, which sorts its items again against the new points.
 */
package com.zenrivel.mobile.ui.profile

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenrivel.mobile.R
import com.zenrivel.mobile.calc.AppSettings
import com.zenrivel.mobile.ui.base.UIFragment
import com.zenrivel.mobile.ui.viewmodel.ProfileViewModel2

class SageListFragment : UIFragment() {

  private val listView: RecyclerView? by ViewHolder(R.id.list)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    listView?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
    obtainViewModel()?.powerPointsSource
        ?.observe(viewLifecycleOwner, Observer { powerPoints ->
          powerPoints ?: return@Observer
          // Replacing the whole adapter is how a new points map is reflected, since the adapter
          // sorts only once, when it is built.
          listView?.adapter = SagePowerAdapter(obtainViewModel(), powerPoints)
        })
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    AppSettings.getInstance(context)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_profile_sage, container, false)
  }

  /**
   * Scoped to the activity, so the data is shared with sibling fragments; returns null when not
   * attached.
   */
  private fun obtainViewModel(): ProfileViewModel2? {
    return activity?.run {
      ViewModelProviders.of(this)[ProfileViewModel2::class.java]
    }
  }
}
