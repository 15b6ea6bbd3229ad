/*
 * Builds the list of apps the launcher shows by asking PackageManager for every
 * ACTION_MAIN/CATEGORY_LAUNCHER activity. It joins each one with today's foreground time from
 * UsageStatsManager, keyed by package. Usage is read once per getApps call. refreshIconsCache is
 * separate and only clears the icon caches.
 */
package com.app.flowlauncher.allApps

import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.app.flowlauncher.AppInfoModel
import com.app.flowlauncher.Constants
import com.app.flowlauncher.Flow
import com.app.flowlauncher.Utils.UserHandle
import com.bumptech.glide.Glide
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.Calendar

class AllAppsProvider(private val packageManager: PackageManager, private val context: Context) {

    /**
     * This user's launcher activities, sorted by label, with today's foreground time.
     */
    fun getApps(): List<AppInfoModel> {
        val usage = usageToday()
        val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // One entry per launcher activity, so a package with two launcher activities yields two
        // entries that differ only in name.
        return packageManager.queryIntentActivities(launcherIntent, 0).map {
            val activityInfo = it.activityInfo
            // Usage is per package, so every activity of one package shows the same time.
            val usageMillis = usage[activityInfo.packageName] ?: 0L
            AppInfoModel(
                activityInfo.packageName,
                activityInfo.applicationInfo.packageName,
                it.loadLabel(packageManager).toString(),
                if (usageMillis > 0) Constants.formatTotalTime(0, usageMillis, false) else "",
                usageMillis,
                activityInfo.applicationInfo.category,
                null,
                UserHandle(),
                activityInfo.name
            )
        }.sortedBy { it.labelName?.lowercase() }
    }

    fun refreshIconsCache() {
        // Safe-call: if the application has no iconsHandler, only Glide's memory cache is cleared.
        Flow.getApplication(context).iconsHandler?.clearCache()
        Glide.get(context).clearMemory()
    }

    /**
     * Package name to foreground millis since midnight; empty without usage access.
     */
    private fun usageToday(): Map<String, Long> {
        return try {
            val usageStatsManager =
                context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            // Local midnight in the default time zone: at 14:30 this is today at 00:00:00.000.
            val startOfDay = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            // queryAndAggregateUsageStats returns a map keyed by package name; only the foreground
            // millis are kept.
            usageStatsManager.queryAndAggregateUsageStats(startOfDay, System.currentTimeMillis())
                .mapValues { it.value.totalTimeInForeground }
        } catch (e: Exception) {
            // Any failure is recorded and yields an empty map, so the app list still loads, with
            // every usage time at zero.
            FirebaseCrashlytics.getInstance().recordException(e)
            emptyMap()
        }
    }
}
