/*
 * Adds one widget entry to the stored feed list and then closes. Built-in widgets are saved at
 * once under their negative ids, and the habit card is saved after a habit is chosen. An app
 * widget needs premium, then goes through allocate, bind (with a system prompt if needed) and an
 * optional configure step before it is saved. pendingWidgetId carries the allocated id across
 * those activity results.
 */
package com.app.flowlauncher.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.app.flowlauncher.BaseActivity
import com.app.flowlauncher.SharedPreferencesHelper
import com.app.flowlauncher.databinding.ActivityWidgetsBinding
import com.app.flowlauncher.feeds.WidgetHost
import com.app.flowlauncher.habitTracker.HabitTrackerHomeActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import javax.inject.Inject

/**
 * Adds a widget to the feed: one of the four Flow widgets, or (premium) an app widget, which is
 * bound and configured first.
 */
class WidgetsActivity : BaseActivity() {

    private lateinit var binding: ActivityWidgetsBinding

    @Inject
    lateinit var sharedPreferencesHelper: SharedPreferencesHelper

    private lateinit var appWidgetManager: AppWidgetManager
    private lateinit var appWidgetHost: WidgetHost
    /**
     * Holds the allocated id from bindWidget until the bind or configure result is handled.
     */
    private var pendingWidgetId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWidgetsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        appWidgetManager = AppWidgetManager.getInstance(this)
        // Widget ids are allocated and freed through this host under HOST_ID.
        appWidgetHost = WidgetHost(applicationContext, WidgetHost.HOST_ID)

        binding.tasksWidget.setOnClickListener { addToFeed(WidgetModel(WidgetsService.TODO_WIDGET_ID)) }
        binding.eventsWidget.setOnClickListener { addToFeed(WidgetModel(WidgetsService.EVENTS_WIDGET_ID)) }
        binding.screenTimeWidget.setOnClickListener { addToFeed(WidgetModel(WidgetsService.SCREEN_TIME_WIDGET_ID)) }
        binding.habitTrackerWidget.setOnClickListener { chooseHabit() }
        binding.appsRecycler.adapter = WidgetRecyclerAdapter(WidgetsService(this).getWidgetApps()) { appClicked(it) }
    }

    private fun addToFeed(widget: WidgetModel) {
        // A null list counts as empty. WidgetModel equality covers both widgetId and habitId, so
        // habit cards for two different habits are both kept, but the same habit twice is not.
        val widgets = sharedPreferencesHelper.getFeedWidgets().orEmpty()
        if (widget !in widgets) sharedPreferencesHelper.setFeedWidgets(widgets + widget)
        // Closes even when nothing was added because the entry was already there.
        finish()
    }

    private fun chooseHabit() {
        val habits = sharedPreferencesHelper.getHabits()
        // With no habits, the user is sent to create one and nothing is added.
        if (habits.isEmpty()) {
            Toast.makeText(this, "Create a habit first", Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, HabitTrackerHomeActivity::class.java))
            return
        }
        // Items follow the habits list order, so which indexes the same list.
        AlertDialog.Builder(this)
            .setTitle("Which habit?")
            .setItems(habits.map { it.name }.toTypedArray()) { _, which ->
                addToFeed(WidgetModel(WidgetsService.HABIT_TRACKER_WIDGET_ID, habitId = habits[which].id))
            }
            .show()
    }

    /** App widgets are premium; a premium user picks one of the app's widgets. */
    private fun appClicked(packageName: String) {
        // A non-premium user only sees the nudge, and no id is allocated.
        if (!isPremiumUser()) {
            WidgetPremiumNudgeDialog.newInstance("widget_nudge").show(supportFragmentManager, "WidgetPremiumNudgeDialog")
            return
        }
        // One app can offer several providers; each is listed by its label.
        val providers = appWidgetManager.installedProviders.filter { it.provider.packageName == packageName }
        AlertDialog.Builder(this)
            .setItems(providers.map { it.loadLabel(packageManager) }.toTypedArray()) { _, which ->
                bindWidget(providers[which])
            }
            .show()
    }

    private fun bindWidget(info: AppWidgetProviderInfo) {
        // Allocated first, because both the silent bind and the system prompt need a concrete id.
        pendingWidgetId = appWidgetHost.allocateAppWidgetId()
        // Returns true only when this launcher may already bind widgets; otherwise the system asks
        // the user.
        if (appWidgetManager.bindAppWidgetIdIfAllowed(pendingWidgetId, info.provider)) {
            configureWidget()
        } else {
            // The system asks the user to allow this launcher to bind widgets.
            val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, pendingWidgetId)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider)
            startActivityForResult(intent, REQUEST_BIND)
        }
    }

    private fun configureWidget() {
        // A provider without a configure activity, or info that comes back null, is saved at once.
        if (appWidgetManager.getAppWidgetInfo(pendingWidgetId)?.configure == null) {
            addToFeed(WidgetModel(pendingWidgetId))
            return
        }
        try {
            // The result arrives in onActivityResult as REQUEST_CONFIGURE. If starting the
            // activity throws, the widget is saved unconfigured.
            appWidgetHost.startAppWidgetConfigureActivityForResult(this, pendingWidgetId, 0, REQUEST_CONFIGURE, null)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            addToFeed(WidgetModel(pendingWidgetId))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A non-OK result from either request frees the id; request codes are checked only on
        // success.
        if (resultCode != RESULT_OK) {
            // Refused or cancelled: the allocated id is given back.
            appWidgetHost.deleteAppWidgetId(pendingWidgetId)
            return
        }
        // A successful bind moves on to configure, and a successful configure saves the widget.
        when (requestCode) {
            REQUEST_BIND -> configureWidget()
            REQUEST_CONFIGURE -> addToFeed(WidgetModel(pendingWidgetId))
        }
    }

    companion object {
        private const val REQUEST_BIND = 1
        private const val REQUEST_CONFIGURE = 2
    }
}
