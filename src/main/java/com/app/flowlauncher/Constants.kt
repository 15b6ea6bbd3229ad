package com.app.flowlauncher

import java.util.concurrent.TimeUnit

object Constants {

    /** The time between the two instants as "1h 5m" or "12m" ("12m 30s" with seconds). */
    fun formatTotalTime(startMillis: Long, endMillis: Long, withSeconds: Boolean): String {
        val total = endMillis - startMillis
        val hours = TimeUnit.MILLISECONDS.toHours(total)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(total) % 60
        val seconds = TimeUnit.MILLISECONDS.toSeconds(total) % 60
        val time = if (hours > 0) "${hours}h ${minutes}m" else "${minutes}m"
        return if (withSeconds) "$time ${seconds}s" else time
    }
}
