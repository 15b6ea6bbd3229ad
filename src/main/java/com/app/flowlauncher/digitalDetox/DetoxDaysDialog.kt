/*
 * Shows a bottom sheet where the user picks detox weekdays and a start and end time, starting from
 * the state read through SharedPreferencesHelper and writing a new enabled state back on save.
 * onViewCreated fills the views from the saved state and wires the day toggles, two time pickers
 * and the save button. The chosen times live in local variables that the picker callbacks
 * overwrite and the save handler reads, kept as 24-hour "H:mm" strings while the labels show
 * 12-hour text. On save it reports "detox_saved" to the parent fragment manager and dismisses.
 */
package com.app.flowlauncher.digitalDetox

import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import com.app.flowlauncher.R
import com.app.flowlauncher.SharedPreferencesHelper
import com.app.flowlauncher.databinding.DetoxDaysDialogBinding
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import dagger.android.support.AndroidSupportInjection
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import javax.inject.Inject

class DetoxDaysDialog : BottomSheetDialogFragment() {
    private lateinit var binding: DetoxDaysDialogBinding
    /**
     * Assigned once the sheet is shown; nothing else in this class reads it.
     */
    private var bottomSheetBehavior: BottomSheetBehavior<*>? = null

    @Inject
    lateinit var sharedPreferencesHelper: SharedPreferencesHelper

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = DetoxDaysDialogBinding.inflate(inflater)
        return binding.root
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        AndroidSupportInjection.inject(this)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // DialogFragment calls this before onCreateView, so binding is not ready yet; it is only
        // used inside the show listener, which runs after the view exists.
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        dialog.setOnShowListener { dialogInterface ->
            val bottomSheetDialog = dialogInterface as BottomSheetDialog
            bottomSheetDialog.setContentView(binding.root)
            val view = binding.root.parent as View
            // Clears the background of the container holding the inflated layout, so only the
            // layout's own background shows.
            view.setBackgroundColor(resources.getColor(android.R.color.transparent))
            val bottomSheet =
                bottomSheetDialog.findViewById<FrameLayout?>(com.google.android.material.R.id.design_bottom_sheet)
            bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet!!)
        }
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        var startTime = ""
        var endTime = ""

        // Stored times must be "hour:minute" strings; a non-numeric hour part makes toInt below
        // throw NumberFormatException.
        val digitalDetoxState =  sharedPreferencesHelper.getDigitalDetoxState()
        startTime = digitalDetoxState.startTime
        endTime = digitalDetoxState.endTime
        binding.fromTime.text = convertTo12HourFormat(digitalDetoxState.startTime)
        binding.endTime.text = convertTo12HourFormat(digitalDetoxState.endTime)
        // Hours 12 to 23 give "pm", so "12:00" shows "12:00 pm" and "9:30" shows "9:30 am".
        binding.startAmPm.text = if (startTime.substringBefore(":").toInt() >= 12) "pm" else "am"
        binding.endAmPm.text = if (endTime.substringBefore(":").toInt() >= 12) "pm" else "am"

        // Sunday is 1 through Saturday 7; mapOf keeps this order, so the saved list is always
        // ascending.
        val dayBindings = mapOf(
            binding.sun to 1,
            binding.mon to 2,
            binding.tue to 3,
            binding.wed to 4,
            binding.thu to 5,
            binding.fri to 6,
            binding.sat to 7
        )

        // Set initial state from the saved days
        dayBindings.forEach { (view, day) ->
            view.isSelected = digitalDetoxState.daysList.contains(day)
            setWeekDaySelectedUI(view)
        }


        // Click listener to toggle selection
        val clickListener = View.OnClickListener { view ->
            view.isSelected = !view.isSelected
            // Only the seven day views use this listener, so the TextView cast holds.
            setWeekDaySelectedUI(view as TextView)
        }
        binding.sun.setOnClickListener(clickListener)
        binding.mon.setOnClickListener(clickListener)
        binding.tue.setOnClickListener(clickListener)
        binding.wed.setOnClickListener(clickListener)
        binding.thu.setOnClickListener(clickListener)
        binding.fri.setOnClickListener(clickListener)
        binding.sat.setOnClickListener(clickListener)

        // The picker opens at 10:00 in 12-hour mode, not at the saved start time.
        val startTimePickerDialog = TimePickerDialog(
            context,
            R.style.TimePickerTheme,
            { _, hourOfDay, minute ->

                startTime = "$hourOfDay:$minute"
                // Calculate AM/PM and adjust hour for 12-hour format
                val isPM = hourOfDay >= 12
                // hourOfDay 12 gives hour12 0, which is then shown as 12 pm; hourOfDay 0 is shown
                // as 12 am.
                val hour12 = if (isPM) hourOfDay - 12 else hourOfDay
                val amPm = if (isPM) "pm" else "am"

                // Format the time string for 12-hour format
                val formattedHour =
                    if (hour12 == 0) 12 else hour12  // Handle hour 0 to be displayed as 12
                val formattedMinute = String.format("%02d", minute)  // Format minutes

                // Stores 24-hour time with padded minutes, e.g. 7:05 pm becomes "19:05", matching
                // what convertTo12HourFormat parses.
                startTime = "$hourOfDay:$formattedMinute"
                binding.fromTime.text = "$formattedHour:$formattedMinute"
                binding.startAmPm.text = amPm

            },
            10,
            0,
            false
        )

        binding.fromTime.setOnClickListener {
            startTimePickerDialog.show()
        }

        binding.startAmPm.setOnClickListener {
            startTimePickerDialog.show()
        }

        // Opens at 19:00 and mirrors the start picker but writes endTime and the end labels.
        val endTimePickerDialog = TimePickerDialog(
            context,
            R.style.TimePickerTheme,
            { _, hourOfDay, minute ->

                // Calculate AM/PM and adjust hour for 12-hour format
                val isPM = hourOfDay >= 12
                val hour12 = if (isPM) hourOfDay - 12 else hourOfDay
                val amPm = if (isPM) "pm" else "am"

                // Format the time string for 12-hour format
                val formattedHour =
                    if (hour12 == 0) 12 else hour12  // Handle hour 0 to be displayed as 12
                val formattedMinute = String.format("%02d", minute)  // Format minutes

                endTime = "$hourOfDay:$formattedMinute"
                binding.endTime.text = "$formattedHour:$formattedMinute"
                binding.endAmPm.text = amPm
            },
            19,
            0,
            false
        )

        binding.endTime.setOnClickListener {
            endTimePickerDialog.show()
        }

        binding.endAmPm.setOnClickListener {
            endTimePickerDialog.show()
        }

        binding.saveTv.setOnClickListener{
            // Days with no selection save an empty list; the state is still saved as enabled.
            val list = mutableListOf<Int>()
            dayBindings.forEach { (view, day) ->
                if(view.isSelected){
                    list.add(day)
                }
            }

            val digitalDetoxState = DigitalDetoxState(
                true,
                startTime,
                endTime,
                list
            )
            sharedPreferencesHelper.setDigitalDetoxState(digitalDetoxState)
            // Lets whichever fragment listens on the parent manager for "detox_saved" react; the
            // empty Bundle carries no data.
            parentFragmentManager.setFragmentResult("detox_saved", Bundle())
            dismiss()
        }
    }

    private fun setWeekDaySelectedUI(view: TextView) {
        val color = if (view.isSelected) {
            Color.BLACK
        } else {
            Color.WHITE
        }
        view.setTextColor(color)

        // Selected days get black text and the first tint, unselected ones white text and the
        // second.
        val selectedBackgroundColor = Color.parseColor("#E7E7E7")
        val unselectedBackgroundColor = Color.parseColor("#373737")
        val backgroundColor = if (view.isSelected) {
            selectedBackgroundColor
        } else {
            unselectedBackgroundColor
        }

        // If the view has no background only the text colour changes; wrapping lets the tint apply
        // on older API levels.
        view.background?.let {
            val wrappedDrawable = DrawableCompat.wrap(it)
            DrawableCompat.setTint(wrappedDrawable, backgroundColor)
            view.background = wrappedDrawable
        }
    }

    /**
     * Falls back to "HH:mm" if "H:mm" fails; minutes need two digits, and input neither pattern
     * accepts throws DateTimeParseException to the caller.
     */
    fun convertTo12HourFormat(time: String): String {
        // Parse the time string into a LocalTime object
        val localTime = try {
            // Try parsing with single-digit hour format
            LocalTime.parse(time, DateTimeFormatter.ofPattern("H:mm"))
        } catch (e: DateTimeParseException) {
            // If parsing fails, try with two-digit hour format
            LocalTime.parse(time, DateTimeFormatter.ofPattern("HH:mm"))
        }

        // Format the hour and minute, avoiding leading zero for the hour
        val hour = if (localTime.hour % 12 != 0) localTime.hour % 12 else 12
        val minute = localTime.minute
        return String.format("%d:%02d", hour, minute)
    }
}
