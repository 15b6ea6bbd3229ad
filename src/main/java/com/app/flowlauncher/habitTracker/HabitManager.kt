/*
 * A fixed catalogue of habit colour themes and category icons, where a Habit stores only their
 * ids.
 */
package com.app.flowlauncher.habitTracker

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.app.flowlauncher.R

/** Colours of a habit's icon and of its yearly grid card (colour resource ids). */
data class HabitTheme(
    val id: Int,
    @ColorRes val iconBgTint: Int,
    @ColorRes val iconTint: Int,
    @ColorRes val widgetOutlineColor: Int?,
    @ColorRes val widgetCheckedColor: Int?,
    @ColorRes val widgetUncheckedColor: Int?
)

data class HabitCategory(val id: Int, @DrawableRes val icon: Int)

object HabitManager {

    /**
     * Each theme's id equals its index here, and new habits in HabitTrackerHomeActivity take the
     * first theme.
     */
    val themes = listOf(
        HabitTheme(0, R.color.habit_green_bg, R.color.habit_green_icon, R.color.habit_green_outline, R.color.green_checked, R.color.green_unchecked),
        HabitTheme(1, R.color.habit_blue_bg, R.color.habit_blue_icon, R.color.habit_blue_outline, R.color.habit_blue_checked, R.color.habit_blue_unchecked)
    )

    /**
     * Category ids also equal their indexes, and the first category is the default for a new
     * habit.
     */
    val habitCategories = listOf(
        HabitCategory(0, R.drawable.ic_habit_general),
        HabitCategory(1, R.drawable.ic_habit_fitness)
    )
}
