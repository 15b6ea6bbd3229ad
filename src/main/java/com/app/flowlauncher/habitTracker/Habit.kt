package com.app.flowlauncher.habitTracker

/** A habit and the days it was done, as "yyyy-MM-dd". */
data class Habit(
    val id: Long,
    val name: String,
    val themeId: Int,
    val habitCategoryId: Int,
    val completedDates: List<String>
)
