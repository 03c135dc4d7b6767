/*
 * Shows a month calendar in a dialog where only days listed in a JSON schedule with an allowed
 * type can be picked, and hands the picked day to a DayViewModel as a yyyy-MM-dd string.
 * newInstance packs the schedule and preselected date into arguments, onCreate parses them into
 * scheduleTypes and selectedDay, and onCreateDialog reads those fields to set up the decorators
 * and the selection. Picking an enabled day sends it on and closes the dialog.
 */
package com.zenrivel.mobile.ui.calendar

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.style.TextAppearanceSpan
import android.view.View
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.viewmodel.DashboardViewModel2
import com.zenrivel.mobile.ui.viewmodel.DayViewModel
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class CalendarDialogFragment : DialogFragment() {

    /**
     * Schedule type per day; a day missing here or mapped to null is disabled by the decorator in
     * onCreateDialog.
     */
    private val scheduleTypes = HashMap<CalendarDay, String?>()
    /**
     * Fixed when the fragment is constructed; CurrentDateDecorator compares each shown day against
     * it.
     */
    private val today: CalendarDay = Calendar.getInstance().toCalendarDay()
    private var selectedDay: CalendarDay? = null

    companion object {
        /**
         * Locale.US keeps parsing of the yyyy-MM-dd keys independent of the device locale; parse
         * throws ParseException on text that does not match.
         */
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

        fun newInstance(schedule: JsonElement, selected: String?): CalendarDialogFragment {
            return CalendarDialogFragment().apply {
                arguments = Bundle().apply {
                    // The schedule travels as JSON text because a Bundle cannot hold a
                    // JsonElement; onCreate parses it back as a JsonObject.
                    putString("extra_schedule", schedule.toString())
                    putString("extra_selected", selected)
                }
            }
        }
    }

    // Highlights the current date
    private class CurrentDateDecorator(
        private val view: View,
        private val fragment: CalendarDialogFragment
    ) : DayViewDecorator {
        override fun decorate(facade: DayViewFacade?) {
            facade?.addSpan(
                TextAppearanceSpan(
                    (view as MaterialCalendarView).context,
                    R.style.ZenriVel_Calendar_TextAppearance_CurrentDate
                )
            )
            // Clears the disabled flag for today, which the schedule decorator sets when today has
            // no allowed entry.
            facade?.setDaysDisabled(false)
        }

        override fun shouldDecorate(day: CalendarDay?): Boolean {
            return fragment.today == day
        }
    }

    private fun Calendar.toCalendarDay(): CalendarDay {
        // Calendar.MONTH is zero-based, so index 2 becomes month 3, the 1-based month that
        // onDateSelected pads.
        return CalendarDay.from(get(Calendar.YEAR), get(Calendar.MONTH) + 1, get(Calendar.DAY_OF_MONTH))
    }

    private fun obtainViewModel(): DayViewModel? {
        return activity?.let {
            // DashboardViewModel2 from the activity serves as the factory for the activity-scoped
            // DayViewModel; null when the fragment has no activity.
            ViewModelProviders.of(it, ViewModelProviders.of(it).get(DashboardViewModel2::class.java)).get(DayViewModel::class.java)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = AlertDialog.Builder(context).apply {
            setView(View.inflate(context, R.layout.widget_calendar, null)?.apply {
                if (this is MaterialCalendarView) {
                    selectedDay?.let {
                        setDateSelected(it, true)
                        currentDate = it
                    }
                    // Disables every day that has no daily focus, end of week or pause day entry
                    addDecorator(object : DayViewDecorator {
                        override fun decorate(facade: DayViewFacade?) {
                            facade?.setDaysDisabled(true)
                        }

                        override fun shouldDecorate(day: CalendarDay?): Boolean {
                            return day?.let {
                                when (scheduleTypes[it]) {
                                    "daily_focus" -> false
                                    "end_of_week" -> false
                                    "pause_day" -> false
                                    else -> true
                                }
                            } ?: true
                        }
                    })
                    addDecorator(CurrentDateDecorator(this, this@CalendarDialogFragment))
                    setOnDateChangedListener(object : OnDateSelectedListener {
                        override fun onDateSelected(widget: MaterialCalendarView, date: CalendarDay, selected: Boolean) {
                            // Pads month and day to two digits, so month 3 and day 7 become "03"
                            // and "07", matching the yyyy-MM-dd form of the arguments.
                            obtainViewModel()?.selectDay(with(date) {
                                "${year}-${if (month > 9) "${month}" else "0${month}"}-${if (day > 9) "${day}" else "0${day}"}"
                            })
                            // Dismisses even when obtainViewModel returned null, in which case the
                            // selection is dropped.
                            dismiss()
                        }
                    })
                }
            })
        }.create().also {
            it.requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.getString("extra_schedule")?.let { schedule ->
            PostUtils.gson.fromJson(schedule, JsonObject::class.java)?.let {
                it.keySet().forEach { key ->
                    dateFormat.parse(key)?.let { date ->
                        Calendar.getInstance().apply {
                            time = date
                        }.let { calendar ->
                            if (calendar != null) {
                                // Each value must be a JSON object, since asJsonObject throws
                                // otherwise; PostUtils derives the schedule type from it.
                                scheduleTypes.put(calendar.toCalendarDay(), PostUtils.getScheduleType(it.get(key)?.asJsonObject))
                            }
                        }
                    }
                }
            }
        }
        // Stays null when no selected date was passed, leaving the calendar's initial selection
        // untouched.
        selectedDay = arguments?.getString("extra_selected")?.let { selected ->
            dateFormat.parse(selected)?.let {
                Calendar.getInstance().apply {
                    time = it
                }.toCalendarDay()
            }
        }
    }
}
