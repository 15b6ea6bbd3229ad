package com.app.flowlauncher.feeds

import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetProviderInfo
import android.content.Context

/** Hosts the app widgets of the feed; every view it creates is a WidgetView. */
class WidgetHost(context: Context, hostId: Int) : AppWidgetHost(context, hostId) {

    override fun onCreateView(
        context: Context,
        appWidgetId: Int,
        appWidget: AppWidgetProviderInfo?
    ): WidgetView = WidgetView(context)

    companion object {
        /** The one host id of the launcher, shared by the feed and the widget picker. */
        const val HOST_ID = 1024
    }
}
