/*
 * Shows a dialog in which the user picks a date and a time, handled throughout as whole seconds
 * since the epoch. onCreate takes the starting value from saved state, then from the arguments,
 * and otherwise from the current time; show() sets no arguments, so a new dialog starts at now.
 * The starting value goes into calendarSelected, and the picker listeners then change that
 * calendar one field at a time. The date and time buttons switch which picker is visible, and
 * onUiUpdate marks the matching button as selected. Submit posts the selected seconds under
 * REQUEST_CODE, cancel posts an empty Bundle, and both then dismiss the dialog.
 */
package de.evlator.tele.app

import android.app.Dialog
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker

import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager

import de.evlator.tele.model.IDialogListener
import de.evlator.tele.util.Helper
import de.jalvevia.R
import de.jalvevia.databinding.FragmentDialogDateTimePickerBinding

import java.util.Calendar

class FragmentDialogDateTimePicker : AbstractDialogFragment() {

    private var binding: FragmentDialogDateTimePickerBinding? = null
    private lateinit var calendarSelected: Calendar
    /**
     * This holds the starting value and is what onSaveInstanceState writes. A bundle without
     * ARG_TIME yields -1, which the calendar reads as one second before the epoch.
     */
    private var timeSelectedInSeconds: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.BaseTheme_Dialog_DateTimePicker)

        // restore current calendar
        timeSelectedInSeconds = when {
            (savedInstanceState != null) -> savedInstanceState.getInt(ARG_TIME, -1)
            (arguments != null) -> requireArguments().getInt(ARG_TIME, -1)
            else -> (System.currentTimeMillis() / DateUtils.SECOND_IN_MILLIS).toInt()
        }

        // current calendar
        this.calendarSelected = Helper.CALENDAR
        // The value is widened to Long before scaling because, for example, 1_700_000_000 × 1000
        // is far beyond the Int range.
        this.calendarSelected.timeInMillis = (timeSelectedInSeconds.toLong() * DateUtils.SECOND_IN_MILLIS)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog can also be closed with the back key or by touching outside it, without
        // pressing the cancel button.
        return super.onCreateDialog(savedInstanceState).apply {
            isCancelable = true
            setCancelable(true)
            setCanceledOnTouchOutside(true)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FragmentDialogDateTimePickerBinding.inflate(inflater, container, false).also { this.binding = it }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = this.binding ?: return

        // Toggling visibility causes a new layout pass, so this listener reruns onUiUpdate and
        // keeps the button selection in step with the visible picker.
        binding.root.addOnLayoutChangeListener(this.layoutChangeListener)

        binding.dateTimePickerBtnDate.setOnClickListener {
            binding.dateTimePickerDatePicker.isVisible = true
            binding.dateTimePickerTimePicker.isVisible = false
        }

        binding.dateTimePickerBtnTime.setOnClickListener {
            binding.dateTimePickerDatePicker.isVisible = false
            binding.dateTimePickerTimePicker.isVisible = true
        }

        // The day shifts below for the date bounds are applied to calendar, which starts at the
        // selected time.
        val calendar = Helper.CALENDAR
        calendar.timeInMillis = calendarSelected.timeInMillis

        binding.dateTimePickerTimePicker.apply {
            setIs24HourView(true)
            currentHour = calendar.get(Calendar.HOUR_OF_DAY)
            currentMinute = calendar.get(Calendar.MINUTE)
            // Each change writes only the hour and minute into calendarSelected.
            setOnTimeChangedListener { _, hour, minute -> onTimeChanged(hour, minute) }
        }

        binding.dateTimePickerDatePicker.apply {
            // Month is zero-based in both Calendar and DatePicker, so it passes through unchanged.
            init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this@FragmentDialogDateTimePicker::onDateChanged)
            // If the selected day is D, minDate becomes D-2, and adding 16 from there sets maxDate
            // to D+14, both at the selected time of day.
            calendar.add(Calendar.DAY_OF_YEAR, -2) // two days in past
            minDate = calendar.timeInMillis
            calendar.add(Calendar.DAY_OF_YEAR, 16) // up to two weeks in future
            maxDate = calendar.timeInMillis
        }

        binding.dateTimePickerBtnCancel.setOnClickListener {
            doCancel()
        }

        binding.dateTimePickerBtnSubmit.setOnClickListener {
            doSubmit()
        }
    }

    override fun onDestroyView() {
        binding?.root?.removeOnLayoutChangeListener(layoutChangeListener)
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The saved value is read back first by the when in onCreate.
        outState.putInt(ARG_TIME, timeSelectedInSeconds)
    }

    override fun onResume() {
        super.onResume()
        onUiUpdate()
    }

    private fun onTimeChanged(hour: Int, minute: Int) {
        calendarSelected[Calendar.HOUR_OF_DAY] = hour
        calendarSelected[Calendar.MINUTE] = minute
    }

    private fun onDateChanged(datePicker: DatePicker, year: Int, month: Int, day: Int) {
        calendarSelected[Calendar.YEAR] = year
        calendarSelected[Calendar.MONTH] = month
        calendarSelected[Calendar.DAY_OF_MONTH] = day
    }

    private fun onUiUpdate() {
        val binding = this.binding ?: return
        // Each button's selected flag mirrors whether its picker is visible, so both can be
        // selected if the layout shows both pickers.
        binding.dateTimePickerBtnTime.isSelected = binding.dateTimePickerTimePicker.isVisible
        binding.dateTimePickerBtnDate.isSelected = binding.dateTimePickerDatePicker.isVisible
    }

    /**
     * The result is posted only while the manager's state is not saved. Otherwise the dialog is
     * still dismissed, but no result is sent.
     */
    private fun doSubmit() {
        if (!isAdded) {
            return
        }
        parentFragmentManager.takeIf { !it.isStateSaved }?.setFragmentResult(REQUEST_CODE, Bundle().apply {
            // Dividing by 1000 drops the milliseconds. The Int holds at most 2147483647 seconds.
            putInt(ARG_TIME, (calendarSelected.timeInMillis / DateUtils.SECOND_IN_MILLIS).toInt())
        })
        dismiss()
    }

    private fun doCancel() {
        if (!isAdded) {
            return
        }
        // The empty Bundle has no ARG_TIME key, which lets a receiver tell a cancel apart from a
        // submit.
        parentFragmentManager.takeIf { !it.isStateSaved }?.setFragmentResult(REQUEST_CODE, Bundle())
        dismiss()
    }

    /**
     * This listener is created together with the fragment, so the instance added in onViewCreated
     * is the same one removed in onDestroyView.
     */
    private val layoutChangeListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
        onUiUpdate()
    }

    companion object {

        const val TAG = "DateTimePicker"
        /**
         * This one key is shared by the arguments, the saved state and the posted result.
         */
        const val ARG_TIME = "a"
        /**
         * Results arrive under this key on the parent fragment manager.
         */
        @JvmField
        val REQUEST_CODE = 966955049.toString()

        @JvmStatic
        fun newInstance() = FragmentDialogDateTimePicker()

        @JvmStatic
        fun show(fragmentManager: FragmentManager, listener: IDialogListener? = null) {
            newInstance().apply {
                dialogListener = listener
            }.show(fragmentManager, TAG)
        }

        @JvmStatic
        fun showDateTimeDialog(fragmentManager: FragmentManager, listener: IDialogListener?): Boolean {
            when {
                (fragmentManager.isStateSaved) -> {
                    return false
                }
                hasInstance(fragmentManager) -> {
                    return false
                }
                else -> {
                    show(fragmentManager, listener)
                    return true
                }
            }
        }

        @JvmStatic
        fun hasInstance(fragmentManager: FragmentManager): Boolean {
            // Because of the as? cast, a fragment of another type under the same tag counts as no
            // instance.
            return (fragmentManager.findFragmentByTag(TAG) as? FragmentDialogDateTimePicker) != null
        }

        @JvmStatic
        fun closeInstance(fragmentManager: FragmentManager) {
            (fragmentManager.findFragmentByTag(TAG) as? FragmentDialogDateTimePicker)?.dismiss()
        }

    }

}
