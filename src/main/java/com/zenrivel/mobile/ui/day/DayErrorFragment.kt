/*
 * Error page for the day. When the shared day state is ERROR, it turns the stored throwable into a
 * title and a description. Its retry button asks the view model to load again. Other states leave
 * this text as it was, while the base class still updates the title and date.
 */
package com.zenrivel.mobile.ui.day

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zenrivel.mobile.R
import com.zenrivel.mobile.api.ApiException
import com.zenrivel.mobile.ui.viewmodel.DailyFocusState
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class DayErrorFragment : BaseDayFragment() {
    private val titleView by ViewHolder<TextView>(R.id.title)
    private val descriptionView by ViewHolder<TextView>(R.id.description)
    private val retryView by ViewHolder<TextView>(R.id.retry)

    private fun showGenericError(e: Throwable?) {
        titleView?.setText(R.string.something_went_wrong)
        descriptionView?.text = e?.localizedMessage
    }

    private fun showNoInternet() {
        titleView?.setText(R.string.no_internet_connection)
        descriptionView?.setText(R.string.check_internet_settings)
    }

    private fun showApiError(apiException: ApiException) {
        titleView?.text = apiException.localizedMessage
        descriptionView?.text = apiException.code
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        retryView?.setOnClickListener {
            getViewModel()?.retryLoad()
        }
    }

    override fun renderState(state: DailyFocusState?) {
        super.renderState(state)
        when (state?.uiState) {
            // state is non-null here because uiState matched ERROR. A failed host lookup and a
            // socket timeout both count as no connection. An ApiException shows its own message
            // and code. Anything else, including a null error, falls to the generic title with the
            // error's message.
            DailyFocusState.UiState.ERROR -> when (val error = state.error) {
                is ApiException -> showApiError(error)
                is UnknownHostException -> showNoInternet()
                is SocketTimeoutException -> showNoInternet()
                else -> showGenericError(error)
            }
            else -> {}
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_day_error, container, false)
    }
}
