/*
 * A plain AppWidgetHostView subclass, the view WidgetHost creates for each app widget.
 */
package com.app.flowlauncher.feeds

import android.appwidget.AppWidgetHostView
import android.content.Context

class WidgetView(context: Context) : AppWidgetHostView(context)
