package com.app.flowlauncher.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable

/** The Flow widget ids and the apps that offer app widgets. Not an Android service. */
class WidgetsService(private val context: Context) {

    class AppDetails(val appName: String, val widgetCount: Int, val appIcon: Drawable?, val packageName: String)

    /** The installed app widget providers grouped by app, sorted by app name. */
    fun getWidgetApps(): List<AppDetails> {
        val packageManager = context.packageManager
        return AppWidgetManager.getInstance(context).installedProviders
            .groupBy { it.provider.packageName }
            .map { (packageName, providers) ->
                val appInfo = try {
                    packageManager.getApplicationInfo(packageName, 0)
                } catch (e: PackageManager.NameNotFoundException) {
                    null
                }
                AppDetails(
                    appInfo?.loadLabel(packageManager)?.toString() ?: packageName,
                    providers.size,
                    appInfo?.loadIcon(packageManager),
                    packageName
                )
            }
            .sortedBy { it.appName.lowercase() }
    }

    companion object {
        // Negative, so they never clash with app widget ids.
        const val TODO_WIDGET_ID = -1
        const val EVENTS_WIDGET_ID = -2
        const val SCREEN_TIME_WIDGET_ID = -3
        const val HABIT_TRACKER_WIDGET_ID = -4
    }
}
