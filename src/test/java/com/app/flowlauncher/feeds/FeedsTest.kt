/*
 * Robolectric tests of the home screen's first pager page: a RecyclerView feed with a header,
 * widget cards and a footer. Each card is checked against its stored data, system shadows and the
 * screens it opens. feed() jumps the pager to page 0 and rebinds rv, and the row helpers index rv
 * by adapter position, so feed must run before any of them. Dialog helpers act on the latest
 * AlertDialog, and touch plays a five-event gesture with looper idles in between. Data flows in
 * through SharedPreferencesHelper and the usage-stats, app-ops, widget-manager and
 * content-resolver shadows; the assertions read both the views and what was stored.
 */
package com.app.flowlauncher.feeds

import android.Manifest.permission.READ_CALENDAR
import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.database.MatrixCursor
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Process
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.app.flowlauncher.R
import com.app.flowlauncher.SharedPreferencesHelper
import com.app.flowlauncher.habitTracker.HabitTrackerHomeActivity
import com.app.flowlauncher.homeScreen.HomeActivity
import com.app.flowlauncher.settings.SettingsActivity
import com.app.flowlauncher.widgets.WidgetsActivity
import com.app.flowlauncher.widgets.WidgetModel
import com.app.flowlauncher.widgets.WidgetsService
import com.revenuecat.purchases.Purchases
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.TimeZone
import java.util.concurrent.TimeUnit.MILLISECONDS

/**
 * The tall screen qualifier lets every row down to the footer be laid out, since
 * findViewHolderForAdapterPosition returns null for a row that is not laid out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class FeedsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sp = SharedPreferencesHelper(app)
    /**
     * Set by every feed call; helpers read it after feed has run, so a new activity is seen only
     * after feed runs again.
     */
    private lateinit var rv: RecyclerView

    /**
     * Advances the paused main looper by ms, 100 by default, running everything due in that span.
     */
    private fun idle(ms: Long = 100) = ShadowLooper.idleMainLooper(ms, MILLISECONDS)
    /**
     * By default a new HomeActivity is built; passing a controller reuses one, for example after
     * pause and resume. setCurrentItem(…, false) switches pages without a smooth scroll.
     */
    private fun feed(c: ActivityController<HomeActivity> = Robolectric.buildActivity(HomeActivity::class.java).setup()) = c.get().also {
        it.requireViewById<ViewPager2>(R.id.home_pager).setCurrentItem(0, false); idle()
        rv = it.requireViewById(R.id.feeds_recycler)
    }
    /**
     * The !! fails when the position has no bound holder.
     */
    private fun <T : View> v(pos: Int, id: Int): T = rv.findViewHolderForAdapterPosition(pos)!!.itemView.requireViewById(id)
    private fun text(pos: Int, id: Int = R.id.widget_name_tv) = v<TextView>(pos, id).text.toString()
    private fun started() = shadowOf(app).nextStartedActivity
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Clicks list item i of the latest AlertDialog, such as an entry of a card's title menu.
     */
    private fun pick(i: Int) { dialog().listView.performItemClick(null, i, 0); idle() }
    /**
     * Flattens a view tree depth first, root included, so the first EditText can be found however
     * the dialog nests it.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.children?.toList()?.flatMap(::all) ?: listOf())
    private fun write(s: String) {
        all(dialog().window!!.decorView).filterIsInstance<EditText>()[0].setText(s)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
    }
    /**
     * Sends five events 50 ms apart: down (0), three moves (2) and up (1). f = min(it, 3) / 3
     * gives 0, 1/3, 2/3, 1 and 1, so the pointer reaches the full offset on the last move and
     * lifts there.
     */
    private fun touch(v: View, x: Float, y: Float, dx: Float, dy: Float) = (0..4).forEach {
        val f = minOf(it, 3) / 3f
        v.dispatchTouchEvent(MotionEvent.obtain(0, it * 50L, listOf(0, 2, 2, 2, 1)[it], x + f * dx, y + f * dy, 0)); idle()
    }
    /**
     * The !! fails when no widget list has been stored.
     */
    private fun widgetIds() = sp.getFeedWidgets()!!.map { it.widgetId }

    @Test fun freshFeedShowsHeaderDefaultCardsAndFooter() {
        // The zone is restored in finally so later tests keep the default.
        val zone = TimeZone.getDefault()
        // Where it is now 13:xx, the Tasks card's 24-hour clock reads "13:".
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(13 - LocalTime.now(ZoneOffset.UTC).hour)))
        try {
            feed()
            assertTrue(text(1, R.id.time_text).startsWith("13:"))
            // Left on screen, the clock follows the system's minute ticks.
            TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(14 - LocalTime.now(ZoneOffset.UTC).hour)))
            // After the tick the card must re-read the clock without being rebuilt.
            app.sendBroadcast(Intent(Intent.ACTION_TIME_TICK)); idle()
            assertTrue(text(1, R.id.time_text).startsWith("14:"))
        } finally { TimeZone.setDefault(zone) }
        assertEquals("My Feeds", text(0, R.id.header))
        assertEquals(listOf("Tasks", "Events", "Screen Time"), (1..3).map { text(it) })
        // A fresh feed stores the three default cards as ids -1, -2 and -3 in display order.
        assertEquals(listOf(-1, -2, -3), widgetIds())
        v<View>(0, R.id.settings_iv).performClick()
        assertEquals(SettingsActivity::class.java.name, started().component!!.className)
        // The footer sits at position 4, after the header and three cards.
        v<View>(4, R.id.add_widgets).performClick()
        assertEquals(WidgetsActivity::class.java.name, started().component!!.className)
    }

    @Test fun tasksCardAddsTogglesEditsAndSwipesTodaysToDos() {
        // Writes yesterday's to-do under its own dated key; the card must show none of it.
        app.getSharedPreferences("flow_launcher_prefs", 0).edit()
            .putString("todos_" + LocalDate.now().minusDays(1), """[{"text":"Old"}]""").commit()
        feed()
        assertTrue(v<View>(1, R.id.no_items_text).isShown)
        // Input that is only whitespace is refused with a toast.
        v<View>(1, R.id.todo_add_btn).performClick(); write(" ")
        assertEquals("Task can't be empty", ShadowToast.getTextOfLatestToast())
        v<View>(1, R.id.todo_add_btn).performClick(); write("Milk")
        assertEquals(listOf(Todo("Milk")), sp.getTodayTodoList())
        // With one item, the empty text hides and the first-use group becomes visible.
        assertTrue(!v<View>(1, R.id.no_items_text).isShown && v<View>(1, R.id.todo_ftux_group).visibility == View.VISIBLE)
        // A lambda, so each call fetches the current first child after the list rebinds.
        val row = { v<RecyclerView>(1, R.id.todo_list_recycler).getChildAt(0) as TextView }
        row().performClick(); idle()
        // A tap marks the item done, both in storage and with a strike-through.
        assertTrue(sp.getTodayTodoList()[0].isDone && row().paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        // A long press edits the text and keeps the done mark.
        row().performLongClick(); write("Eggs")
        assertEquals(listOf(Todo("Eggs", true)), sp.getTodayTodoList())
        // After five seconds the first-use hint is recorded as shown.
        idle(5000)
        assertTrue(sp.getTodoFtuxShown())
        val list = v<RecyclerView>(1, R.id.todo_list_recycler)
        // A swipe from near the top-left across 90% of the list's width removes the item.
        touch(list, 5f, 5f, list.width * .9f, 0f)
        idle(1000)
        assertEquals(listOf<Todo>(), sp.getTodayTodoList())
        assertTrue(v<View>(1, R.id.no_items_text).isShown)
    }

    @Test fun eventsCardAsksForCalendarThenListsAndOpensTodaysEvents() {
        val home = feed()
        assertTrue(v<View>(2, R.id.no_items_text).isShown)
        v<View>(2, R.id.root_layout).performClick()
        // On first tap the card only requests READ_CALENDAR, since permission has not yet been
        // granted.
        assertEquals(READ_CALENDAR, shadowOf(home).lastRequestedPermission.requestedPermissions[0])
        shadowOf(app).grantPermissions(READ_CALENDAR)
        // The fake provider answers every query with one row built on the projection the card asks
        // for; the id 7 is the one the event URI later carries.
        ShadowContentResolver.registerProviderInternal("com.android.calendar", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
                MatrixCursor(p).apply { addRow(arrayOf<Any>(7L, "Standup", 0L)) }
            override fun getType(u: Uri): String? = null
            override fun insert(u: Uri, v: ContentValues?): Uri? = null
            override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        // A new activity queries again now that permission is granted.
        feed()
        val event = v<RecyclerView>(2, R.id.meetings_recycler).getChildAt(0)
        assertEquals("Standup", event.requireViewById<TextView>(R.id.meeting_title).text)
        event.performClick()
        assertEquals("content://com.android.calendar/events/7", started().dataString)
    }

    @Test fun screenTimeCardShowsTotalTopThreeAndChangeOrOpensUsageAccess() {
        // With usage access ignored, tapping the card opens the usage access settings.
        val ops = shadowOf(app.getSystemService(AppOpsManager::class.java))
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        val c = Robolectric.buildActivity(HomeActivity::class.java).setup(); feed(c)
        rv.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, started().action)
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        // With only one used app, the second row is gone after the rebind.
        use("a", 0, 90); feed(c.pause().resume())
        assertEquals(View.GONE, v<View>(3, R.id.app2_card).visibility)
        // The launcher's own 500 minutes are left out: the total is 90 + 30 + 20 + 10 = 150 min,
        // shown as "2h 30m", and the top three are a, b and c.
        listOf("b" to 30, "c" to 20, "d" to 10, app.packageName to 500).forEach { (p, m) -> use(p, 0, m) }
        // Yesterday's 120 minutes against today's 150 give +30 / 120 = 25%, with the up arrow.
        use("a", -1, 120)
        // Rows hidden for a shorter list come back on each later bind, whichever holder it takes.
        repeat(2) { feed(c.pause().resume()); assertTrue(v<View>(3, R.id.app2_card).isShown && v<View>(3, R.id.app3_card).isShown) }
        assertEquals("2h 30m", text(3, R.id.screentime_text))
        assertEquals(listOf("a", "1h 30m", "b", "30m", "c", "20m"), listOf(R.id.app_name1, R.id.duration1,
            R.id.app_name2, R.id.duration2, R.id.app_name3, R.id.duration3).map { text(3, it) })
        val change = v<TextView>(3, R.id.screen_time_difference_text)
        assertEquals("25% from yesterday", change.text)
        assertEquals(R.drawable.ic_arrow_up_light, shadowOf(change.compoundDrawablesRelative[0]).createdFromResId)
    }

    // Usage inside the day `d` days from today.
    private fun use(p: String, d: Long, min: Int) = shadowOf(app.getSystemService(UsageStatsManager::class.java)).addUsageStats(
        UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder().setPackageName(p).setTotalTimeInForeground(min * 60_000L)
            .apply { LocalDate.now().plusDays(d).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli().let { setFirstTimeStamp(it + 1).setLastTimeStamp(it + 1) } }.build()
    )

    @Test fun habitIsCheckedOffAndItsCardFillsTheYearGrid() {
        // The habit is added by name, and the done switch stores today's ISO date.
        val tracker = Robolectric.buildActivity(HabitTrackerHomeActivity::class.java).setup().get()
        tracker.requireViewById<EditText>(R.id.habit_name_et).setText("Run")
        tracker.requireViewById<View>(R.id.add_habit_btn).performClick()
        tracker.requireViewById<CompoundButton>(R.id.done_today_switch).isChecked = true
        val today = LocalDate.now()
        val habit = sp.getHabits().single()
        assertEquals(listOf(today.toString()), habit.completedDates)
        // Adds 1 January of this year and a date in 2000, which is outside the year the grid
        // shows.
        sp.setHabits(listOf(habit.copy(completedDates = habit.completedDates + "${today.year}-01-01" + "2000-06-01")))
        // Tapping the habit widget and picking the first dialog entry puts its card in the feed.
        Robolectric.buildActivity(WidgetsActivity::class.java).setup().get()
            .requireViewById<View>(R.id.habit_tracker_widget).performClick()
        pick(0)
        feed()
        assertEquals("Run", text(1, R.id.habit_name))
        val grid = v<GridView>(1, R.id.yearly_grid)
        val checked = ContextCompat.getColor(app, R.color.green_checked)
        // One cell per day of the current year, 365 or 366.
        assertEquals(today.lengthOfYear(), grid.adapter.count)
        // Only index 0 (1 January) and today's index are green; when today is 1 January the set is
        // just {0}.
        assertEquals(setOf(0, today.dayOfYear - 1), (0 until grid.count)
            .filter { (grid.adapter.getView(it, null, grid).background as ColorDrawable).color == checked }.toSet())
        // The whole year fits a default-size card, so today's cell is drawn on screen with its mark.
        val todayCell = grid.getChildAt(today.dayOfYear - 1 - grid.firstVisiblePosition)
        assertTrue(todayCell.bottom <= grid.height)
        assertEquals(checked, (todayCell.background as ColorDrawable).color)
        v<View>(1, R.id.widget_parent).performClick()
        assertEquals(HabitTrackerHomeActivity::class.java.name, started().component!!.className)
        // Resized by a drag up past the card's top, the card keeps a positive height.
        v<View>(1, R.id.widget_name_tv).performClick(); pick(1)
        // Drags upward three times the card's height.
        touch(v<View>(1, R.id.resize_handle), 0f, 0f, 0f, -3f * v<View>(1, R.id.widget_background).height)
        assertTrue(sp.getWidgetHeight(WidgetsService.HABIT_TRACKER_WIDGET_ID)!! > 0)
    }

    @Test fun premiumPicksAnAppWidgetThatIsResizedAndRemovedInTheFeed() {
        // Not set up yet, so the providers are installed before the activity is created.
        val controller = Robolectric.buildActivity(WidgetsActivity::class.java)
        val widgets = shadowOf(AppWidgetManager.getInstance(controller.get()))
        // Installs one provider for com.b and three for com.a, each with minimum height 100.
        listOf("com.b" to "Clock", "com.a" to "X", "com.a" to "Y", "com.a" to "Z").forEach { (p, c) ->
            widgets.addInstalledProvider(AppWidgetProviderInfo().apply {
                provider = ComponentName(p, c); minHeight = 100
                providerInfo = ActivityInfo().apply { packageName = p; name = c; nonLocalizedLabel = c }
            })
        }
        widgets.setAllowedToBindAppWidgets(true)
        val picker = controller.setup().get()
        val list = picker.requireViewById<RecyclerView>(R.id.apps_recycler)
        val row = { i: Int -> list.getChildAt(i) }
        // Providers are grouped by package, with com.a first, and the count reads "widgets" for
        // three and "widget" for one.
        assertEquals(listOf("com.a 3 widgets", "com.b 1 widget"), (0..1).map {
            row(it).requireViewById<TextView>(R.id.app_name_tv).text.toString() + " " + row(it).requireViewById<TextView>(R.id.widget_count_tv).text
        })
        // Row 1 is com.b; without premium, a tap shows the premium nudge instead of the widget
        // list.
        row(1).performClick(); idle()
        assertTrue(picker.supportFragmentManager.findFragmentByTag("WidgetPremiumNudgeDialog") != null)
        Purchases.sharedInstance.grantEntitlementForTesting("premium")
        row(1).performClick(); idle()
        // Picking Clock stores it as the only feed widget and closes the picker.
        pick(0)
        assertTrue(picker.isFinishing)
        val id = sp.getFeedWidgets()!!.single().widgetId
        feed()
        assertEquals("Clock", text(1))
        v<View>(1, R.id.widget_name_tv).performClick(); pick(1)
        // A drag 50 down from minimum height 100 stores 150.
        touch(v<View>(1, R.id.resize_handle), 0f, 0f, 0f, 50f)
        assertEquals(150, sp.getWidgetHeight(id))
        feed()
        // A new feed sizes the container from the stored height.
        assertEquals(150, v<View>(1, R.id.widget_container).height)
        // Removal leaves only the header and footer, and an empty stored list rather than the
        // defaults.
        v<View>(1, R.id.widget_name_tv).performClick(); pick(2)
        assertEquals(2, rv.adapter!!.itemCount)
        assertEquals(listOf<WidgetModel>(), sp.getFeedWidgets())
    }

    @Test fun widgetTitleMovesACardByDragAndTheOrderIsKept() {
        feed()
        // The first entry of the title menu shows the drag handle.
        v<View>(1, R.id.widget_name_tv).performClick(); pick(0)
        val handle = v<View>(1, R.id.drag_handle)
        assertTrue(handle.isShown)
        // Window positions of the handle and the list, used to turn the handle's spot into
        // list-local coordinates.
        val (h, r) = listOf(handle, rv).map { IntArray(2).apply { it.getLocationInWindow(this) } }
        // Presses at the handle's centre, 5 px below its top, and drags down 1.5 heights of child
        // 2 (Events), so Tasks passes below Events.
        touch(rv, h[0] - r[0] + handle.width / 2f, h[1] - r[1] + 5f, 0f, rv.getChildAt(2).height * 1.5f)
        idle(1000)
        assertEquals(listOf(-2, -1, -3), widgetIds())
        // A rebuilt feed shows the stored new order.
        feed()
        assertEquals(listOf("Events", "Tasks", "Screen Time"), (1..3).map { text(it) })
    }
}
