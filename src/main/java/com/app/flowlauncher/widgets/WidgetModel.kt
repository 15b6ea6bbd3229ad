package com.app.flowlauncher.widgets

/** One saved feed widget: an app widget id, or a Flow widget id of WidgetsService (habitId for the habit card). */
data class WidgetModel(val widgetId: Int, val habitId: Long = -1)
