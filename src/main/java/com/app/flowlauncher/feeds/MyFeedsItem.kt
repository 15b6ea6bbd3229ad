package com.app.flowlauncher.feeds

import android.appwidget.AppWidgetProviderInfo

/** One row of the feed list; MyFeedsAdapter gives each kind its own view type. */
sealed class MyFeedsItem {
    object Header : MyFeedsItem()
    data class AppWidget(val appWidgetProviderInfo: AppWidgetProviderInfo, val widgetId: Int) : MyFeedsItem()
    object Footer : MyFeedsItem()
    object CalendarFlowWidget : MyFeedsItem()
    object TodoFlowWidget : MyFeedsItem()
    object ScreenTimeFlowWidget : MyFeedsItem()
    data class HabitTrackerWidget(val widgetId: Int, val habitId: Long) : MyFeedsItem()
}
