/*
 * Lists every saved habit with a switch showing whether today's date is among its completed dates,
 * and adds new habits from a text field. Each change rereads the full habit list from
 * SharedPreferencesHelper and saves a new one. Adding a habit rebuilds all rows, while toggling a
 * switch saves without rebuilding.
 */
package com.app.flowlauncher.habitTracker

import android.os.Bundle
import android.widget.Toast
import com.app.flowlauncher.BaseActivity
import com.app.flowlauncher.SharedPreferencesHelper
import com.app.flowlauncher.databinding.ActivityHabitTrackerHomeBinding
import com.app.flowlauncher.databinding.HabitItemBinding
import java.time.LocalDate
import javax.inject.Inject

/** The habits, a field to add one, and a "Done today" toggle per habit. */
class HabitTrackerHomeActivity : BaseActivity() {

    private lateinit var binding: ActivityHabitTrackerHomeBinding

    @Inject
    lateinit var sharedPreferencesHelper: SharedPreferencesHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHabitTrackerHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.addHabitBtn.setOnClickListener {
            val name = binding.habitNameEt.text.toString().trim()
            if (name.isEmpty()) {
                Toast.makeText(this, "Enter a habit name", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The id is the current time in milliseconds, and each new habit takes the first theme
            // and the first category.
            val habit = Habit(
                System.currentTimeMillis(), name, HabitManager.themes.first().id,
                HabitManager.habitCategories.first().id, emptyList()
            )
            sharedPreferencesHelper.setHabits(sharedPreferencesHelper.getHabits() + habit)
            binding.habitNameEt.setText("")
            showHabits()
        }
        showHabits()
    }

    private fun showHabits() {
        // Uses ISO yyyy-MM-dd, the same form as the completed dates.
        val today = LocalDate.now().toString()
        binding.habitsList.removeAllViews()
        for (habit in sharedPreferencesHelper.getHabits()) {
            val item = HabitItemBinding.inflate(layoutInflater, binding.habitsList, false)
            binding.habitsList.addView(item.root)
            item.habitNameTv.text = habit.name
            // Set before the listener is attached, so showing the saved state does not write it
            // back.
            item.doneTodaySwitch.isChecked = today in habit.completedDates
            // Adds or removes today's date, keeping the other days as saved.
            item.doneTodaySwitch.setOnCheckedChangeListener { _, isChecked ->
                val dates = habit.completedDates - today
                val updated = habit.copy(completedDates = if (isChecked) dates + today else dates)
                // Replaces the habit by id, keeping the list's order and every other habit as
                // currently saved.
                sharedPreferencesHelper.setHabits(
                    sharedPreferencesHelper.getHabits().map { if (it.id == habit.id) updated else it }
                )
            }
        }
    }
}
