/*
 * Decides whether a moment falls inside a detox window by checking the weekday against daysList
 * and the minute of the day against the start and end times.
 */
package com.app.flowlauncher.digitalDetox

import java.util.Calendar

data class DigitalDetoxState(
    val isEnabled: Boolean,
    val startTime: String,
    val endTime: String,
    val daysList: List<Int>
) {
    // Times are "H:mm"; a window whose end is before its start runs past midnight.
    fun isActiveAt(now: Calendar): Boolean {
        if (!isEnabled || !daysList.contains(now.get(Calendar.DAY_OF_WEEK))) return false
        val minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        val start = toMinutes(startTime)
        val end = toMinutes(endTime)
        // For example, 22:00 to 6:30 gives start 1320 and end 390, so at 23:15 (1395) the "minutes
        // >= start" half is true.
        return if (start <= end) minutes >= start && minutes < end else minutes >= start || minutes < end
    }

    private fun toMinutes(time: String): Int {
        val parts = time.split(":")
        return parts[0].trim().toInt() * 60 + parts[1].trim().toInt()
    }
}
