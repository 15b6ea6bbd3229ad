/*
 * Runs the feed page as one RecyclerView driven by MyFeedsAdapter: the rows come from the widget
 * list saved in SharedPreferencesHelper, framed by a header and a footer, and the Flow cards get
 * today's calendar instances, to-dos, habits and usage totals. onResume reloads all of that, while
 * onStart and onStop pair the widget host's listening with the minute-tick receiver. Each edit is
 * written to preferences first and then pushed to the adapter.
 */
package com.app.flowlauncher.feeds

import android.Manifest
import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Process
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.provider.Settings
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.app.flowlauncher.Constants
import com.app.flowlauncher.SharedPreferencesHelper
import com.app.flowlauncher.allApps.BaseFragment
import com.app.flowlauncher.databinding.FragmentFeedsBinding
import com.app.flowlauncher.settings.SettingsActivity
import com.app.flowlauncher.widgets.WidgetModel
import com.app.flowlauncher.widgets.WidgetsActivity
import com.app.flowlauncher.widgets.WidgetsService
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.time.LocalDate
import java.time.ZoneId
import java.util.Collections
import java.util.Date
import javax.inject.Inject

/** Today's screen time against yesterday's, in percent; 0 when yesterday has none. */
internal fun percentChange(today: Long, yesterday: Long): Int =
    if (yesterday == 0L) 0 else ((today - yesterday) * 100 / yesterday).toInt()

/**
 * The feed page: the saved widgets between the header and the "add widgets" footer, and the
 * data the Flow cards show (today's events, to-dos, screen time and habits).
 */
class FeedsFragment : BaseFragment() {

    // Set in onCreateView and cleared in onDestroyView; binding throws outside that span, so it is
    // only used from view callbacks.
    private var _binding: FragmentFeedsBinding? = null
    private val binding get() = _binding!!

    @Inject
    lateinit var sharedPreferencesHelper: SharedPreferencesHelper

    // Created once per fragment in onCreate with the application context, so it outlives recreated
    // views.
    private lateinit var appWidgetHost: WidgetHost
    private lateinit var feedsAdapter: MyFeedsAdapter
    private lateinit var itemTouchHelper: ItemTouchHelper

    // The Tasks card's clock is drawn on bind, so each minute rebinds that card.
    private val timeTickReceiver = object : BroadcastReceiver() {
        // Registered in onStart, after onViewCreated has set feedsAdapter, so the lateinit is
        // initialised whenever a tick arrives.
        override fun onReceive(context: Context?, intent: Intent?) {
            feedsAdapter.updateTodos(sharedPreferencesHelper.getTodayTodoList())
        }
    }

    // Registered as a field, before the fragment is created, as the result API requires. A denial
    // does nothing, so the next calendar tap launches the request again.
    private val calendarPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) loadMeetings()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appWidgetHost = WidgetHost(requireContext().applicationContext, WidgetHost.HOST_ID)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentFeedsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new adapter with an empty list is built for each view, and its rows arrive in
        // onResume. The to-do callbacks reread today's saved list and edit it by position, so a
        // position outside the list changes nothing but still saves and rebinds.
        feedsAdapter = MyFeedsAdapter(
            mutableListOf(),
            requireContext().applicationContext,
            appWidgetHost,
            settingsClicked = { startActivity(Intent(requireContext(), SettingsActivity::class.java)) },
            widgetSettingsClicked = { widget, position -> showWidgetOptions(widget, position) },
            addWidgetsClicked = { startActivity(Intent(requireContext(), WidgetsActivity::class.java)) },
            startDrag = { itemTouchHelper.startDrag(it) },
            onEventClicked = { eventId ->
                openScreen(Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId.toLong())))
            },
            onCalClicked = { calendarClicked() },
            dateTimeWidgetClicked = { openScreen(Intent(AlarmClock.ACTION_SHOW_ALARMS)) },
            addClicked = {
                showTodoDialog("") { text -> saveTodos(sharedPreferencesHelper.getTodayTodoList() + Todo(text)) }
            },
            todoClicked = { todo, position -> updateTodo(position, todo.copy(isDone = !todo.isDone)) },
            todoDeleted = { position ->
                val todos = sharedPreferencesHelper.getTodayTodoList()
                if (position in todos.indices) todos.removeAt(position)
                saveTodos(todos)
            },
            todoLongClick = { todo, position ->
                showTodoDialog(todo.text) { text -> updateTodo(position, todo.copy(text = text)) }
            },
            screenTimeClicked = {
                if (!hasUsageAccess()) openScreen(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
            }
        )

        // Rows are dragged by their handles only; the header and the footer stay in place.
        itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0
        ) {
            // Dragging starts only when the adapter's handle calls startDrag.
            override fun isLongPressDragEnabled() = false

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                val from = viewHolder.adapterPosition
                val to = target.adapterPosition
                // Index 0 is the header and the last index is the footer. With five items (header,
                // three widgets, footer), only targets 1 to 3 are accepted; to = 4 fails because 4
                // >= 5 - 1.
                if (to <= 0 || to >= feedsAdapter.itemCount - 1) return false
                // The adapter's own list is swapped in place, so it runs ahead of the saved order
                // until clearView writes it.
                Collections.swap(feedsAdapter.feedsItems, from, to)
                feedsAdapter.notifyItemMoved(from, to)
                return true
            }

            // Never called, because the swipe directions are 0.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                // Runs whenever a drag ends, even one with no move, and saves the adapter's
                // current order.
                saveFeedOrder()
                feedsAdapter.notifyItemChanged(viewHolder.adapterPosition, MyFeedsAdapter.POSITION_UPDATED)
            }
        })
        itemTouchHelper.attachToRecyclerView(binding.feedsRecycler)
        binding.feedsRecycler.adapter = feedsAdapter
    }

    override fun onStart() {
        super.onStart()
        appWidgetHost.startListening()
        requireContext().registerReceiver(timeTickReceiver, IntentFilter(Intent.ACTION_TIME_TICK))
    }

    override fun onResume() {
        super.onResume()
        // Rows are rebuilt from preferences on every resume, so changes saved while another screen
        // was open show up.
        feedsAdapter.setData(feedItems())
        feedsAdapter.setHabitList(sharedPreferencesHelper.getHabits())
        feedsAdapter.updateTodos(sharedPreferencesHelper.getTodayTodoList())
        // Both return early without permission or access, which leaves the cards' previous data in
        // place.
        loadMeetings()
        loadScreenTime()
    }

    override fun onStop() {
        super.onStop()
        appWidgetHost.stopListening()
        requireContext().unregisterReceiver(timeTickReceiver)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment, which outlives its view, does not hold the destroyed
        // view.
        _binding = null
    }

    /** Header, the saved widgets in order, footer. A first start saves Tasks, Events and Screen Time. */
    private fun feedItems(): List<MyFeedsItem> {
        // Only a null result, meaning nothing was ever saved, brings in the defaults; a saved
        // empty list stays empty.
        val widgets = sharedPreferencesHelper.getFeedWidgets() ?: listOf(
            WidgetModel(WidgetsService.TODO_WIDGET_ID),
            WidgetModel(WidgetsService.EVENTS_WIDGET_ID),
            WidgetModel(WidgetsService.SCREEN_TIME_WIDGET_ID)
        ).also { sharedPreferencesHelper.setFeedWidgets(it) }
        val appWidgetManager = AppWidgetManager.getInstance(requireContext())
        // mapNotNull keeps the saved order and drops every widget that maps to null.
        val rows = widgets.mapNotNull { widget ->
            when (widget.widgetId) {
                WidgetsService.TODO_WIDGET_ID -> MyFeedsItem.TodoFlowWidget
                WidgetsService.EVENTS_WIDGET_ID -> MyFeedsItem.CalendarFlowWidget
                WidgetsService.SCREEN_TIME_WIDGET_ID -> MyFeedsItem.ScreenTimeFlowWidget
                // Each habit card carries its habit id, so cards for different habits are told
                // apart by habitId.
                WidgetsService.HABIT_TRACKER_WIDGET_ID -> MyFeedsItem.HabitTrackerWidget(widget.widgetId, widget.habitId)
                // An app widget whose provider is gone is left out.
                else -> appWidgetManager.getAppWidgetInfo(widget.widgetId)?.let { MyFeedsItem.AppWidget(it, widget.widgetId) }
            }
        }
        // Header first and footer last is the layout onMove relies on when it refuses targets 0
        // and itemCount - 1.
        return listOf<MyFeedsItem>(MyFeedsItem.Header) + rows + MyFeedsItem.Footer
    }

    private fun saveFeedOrder() {
        // This is the inverse of the mapping in feedItems: Header and Footer map to null and are
        // not saved, and app widgets are saved by id only.
        sharedPreferencesHelper.setFeedWidgets(feedsAdapter.feedsItems.mapNotNull {
            when (it) {
                is MyFeedsItem.AppWidget -> WidgetModel(it.widgetId)
                is MyFeedsItem.TodoFlowWidget -> WidgetModel(WidgetsService.TODO_WIDGET_ID)
                is MyFeedsItem.CalendarFlowWidget -> WidgetModel(WidgetsService.EVENTS_WIDGET_ID)
                is MyFeedsItem.ScreenTimeFlowWidget -> WidgetModel(WidgetsService.SCREEN_TIME_WIDGET_ID)
                is MyFeedsItem.HabitTrackerWidget -> WidgetModel(it.widgetId, it.habitId)
                else -> null
            }
        })
    }

    private fun showWidgetOptions(widget: WidgetModel, position: Int) {
        // App widgets (ids >= 0) and the habit card show drag and resize handles together; Flow cards only move.
        val resizable = widget.widgetId >= 0 || widget.widgetId == WidgetsService.HABIT_TRACKER_WIDGET_ID
        // Labels are matched by text in the click handler, because "Remove" sits at index 2 or
        // index 1 depending on the array.
        val options = if (resizable) arrayOf("Move", "Resize", "Remove") else arrayOf("Move", "Remove")
        AlertDialog.Builder(requireContext())
            .setItems(options) { _, which ->
                when {
                    options[which] == "Remove" -> removeWidget(widget)
                    resizable -> {
                        // resizingWidgetId is set before the row is rebound with
                        // PAYLOAD_UPDATE_VIEW, so the rebind can see it.
                        feedsAdapter.resizingWidgetId = widget.widgetId
                        feedsAdapter.notifyItemChanged(position, MyFeedsAdapter.PAYLOAD_UPDATE_VIEW)
                    }
                    else -> feedsAdapter.notifyItemChanged(position, MyFeedsAdapter.PAYLOAD_SHOW_DRAG)
                }
            }
            .show()
    }

    private fun removeWidget(widget: WidgetModel) {
        // List minus drops the first saved entry equal to widget; when nothing is saved yet,
        // orEmpty makes the result an empty list.
        sharedPreferencesHelper.setFeedWidgets(sharedPreferencesHelper.getFeedWidgets().orEmpty() - widget)
        // Only ids of 0 or more, the app widgets, are released from the host.
        if (widget.widgetId >= 0) appWidgetHost.deleteAppWidgetId(widget.widgetId)
        feedsAdapter.setData(feedItems())
    }

    private fun calendarClicked() {
        if (hasCalendarPermission()) {
            // Builds the calendar provider's time URI, CONTENT_URI/time/<now in millis>, which
            // opens the calendar app at the current moment.
            val uri = CalendarContract.CONTENT_URI.buildUpon().appendPath("time")
            ContentUris.appendId(uri, System.currentTimeMillis())
            openScreen(Intent(Intent.ACTION_VIEW, uri.build()))
        } else {
            // The result arrives in calendarPermission, which loads the meetings but does not open
            // the calendar.
            calendarPermission.launch(Manifest.permission.READ_CALENDAR)
        }
    }

    private fun hasCalendarPermission() = ContextCompat.checkSelfPermission(
        requireContext(), Manifest.permission.READ_CALENDAR
    ) == PackageManager.PERMISSION_GRANTED

    private fun loadMeetings() {
        // Without permission, the Events card keeps whatever it last showed.
        if (!hasCalendarPermission()) return
        val meetings = mutableListOf<MeetingModel>()
        val timeFormat = DateFormat.getTimeFormat(requireContext())
        // Instances.query expands recurring events and returns each instance overlapping local
        // midnight to the next midnight. Cursor columns 0, 1 and 2 follow the projection order.
        CalendarContract.Instances.query(
            requireContext().contentResolver,
            arrayOf(CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN),
            startOfDay(0), startOfDay(1)
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // A null title becomes an empty string, and the begin time is formatted in the
                // device's 12- or 24-hour style.
                meetings.add(MeetingModel(cursor.getLong(0), cursor.getString(1) ?: "", timeFormat.format(Date(cursor.getLong(2)))))
            }
        }
        feedsAdapter.updateMeetings(meetings)
    }

    private fun hasUsageAccess(): Boolean {
        val appOps = requireContext().getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // Only MODE_ALLOWED counts; MODE_DEFAULT and MODE_IGNORED both read as no access.
        return appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), requireContext().packageName
        ) == AppOpsManager.MODE_ALLOWED
    }

    /** Foreground time of the other apps today: the total, the top three and the change since yesterday. */
    private fun loadScreenTime() {
        if (!hasUsageAccess()) return
        val usageStatsManager = requireContext().getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val packageName = requireContext().packageName
        // Usage is aggregated per package from local midnight to now, dropping the launcher itself
        // and apps with no foreground time.
        val today = usageStatsManager.queryAndAggregateUsageStats(startOfDay(0), System.currentTimeMillis())
            .values.filter { it.packageName != packageName && it.totalTimeInForeground > 0 }
        // Yesterday's total covers its own midnight-to-midnight span and again leaves out the
        // launcher.
        val yesterday = usageStatsManager.queryAndAggregateUsageStats(startOfDay(-1), startOfDay(0))
            .values.filter { it.packageName != packageName }.sumOf { it.totalTimeInForeground }
        val total = today.sumOf { it.totalTimeInForeground }
        feedsAdapter.totalScreenTime(Constants.formatTotalTime(0, total, false))
        // The list is sorted by foreground time and cut to three before labels are looked up, so
        // at most three lookups happen.
        feedsAdapter.setTopThreeSortedApps(
            today.sortedByDescending { it.totalTimeInForeground }.take(3)
                .map { appLabel(it.packageName) to it.totalTimeInForeground }
        )
        // percentChange truncates toward zero: 90 minutes today against 60 gives (90 - 60) * 100 /
        // 60 = 50, and 30 against 60 gives -50.
        feedsAdapter.setTotalPercentageImprovement(percentChange(total, yesterday))
    }

    private fun appLabel(packageName: String): String {
        val packageManager = requireContext().packageManager
        return try {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            // A package that is no longer installed falls back to its package name.
            packageName
        }
    }

    // Returns local midnight plusDays from today: -1 is yesterday, 0 is today and 1 is tomorrow.
    // Going through LocalDate keeps a day correct across daylight-saving shifts, when a day is not
    // 24 hours long.
    private fun startOfDay(plusDays: Long) = LocalDate.now().plusDays(plusDays)
        .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    private fun saveTodos(todos: List<Todo>) {
        sharedPreferencesHelper.setTodayTodoList(todos)
        feedsAdapter.updateTodos(todos)
    }

    private fun updateTodo(position: Int, todo: Todo) {
        val todos = sharedPreferencesHelper.getTodayTodoList()
        // A position outside the saved list leaves it unchanged, yet the list is still saved and
        // redrawn.
        if (position in todos.indices) todos[position] = todo
        saveTodos(todos)
    }

    private fun showTodoDialog(text: String, onSave: (String) -> Unit) {
        val editText = EditText(requireContext())
        editText.setText(text)
        AlertDialog.Builder(requireContext())
            .setTitle(if (text.isEmpty()) "Add task" else "Edit task")
            .setView(editText)
            .setPositiveButton("Save") { _, _ ->
                val newText = editText.text.toString().trim()
                // Blank input shows a toast. The dialog still closes, as AlertDialog buttons
                // dismiss it, and nothing is saved.
                if (newText.isEmpty()) {
                    Toast.makeText(requireContext(), "Task can't be empty", Toast.LENGTH_SHORT).show()
                } else {
                    onSave(newText)
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Opens another app's screen; a device without one is recorded instead of crashing. */
    private fun openScreen(intent: Intent) {
        try {
            startActivity(intent)
        } catch (e: Exception) {
            // Any exception, not only a missing activity, is recorded, and the tap then does
            // nothing.
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
}
