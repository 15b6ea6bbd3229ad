/*
 * Robolectric tests of focus mode: the focus line on home, its start and stop sheets,
 * PomodoroTimerService, and the two timer screens. Robolectric only records started services, so
 * each service is built by hand, often from the intent the UI sent. The service's effects are read
 * back through SharedPreferencesHelper (status, started flag, end time, timer label) and through
 * "FLOW_ZONE" broadcasts that carry POMODORO_STATUS. Service state is awaited by polling with real
 * sleeps, while the screens' countdowns advance by idling the main looper for set durations.
 */
package com.app.flowlauncher.settings

import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.viewpager2.widget.ViewPager2
import com.app.flowlauncher.R
import com.app.flowlauncher.SharedPreferencesHelper
import com.app.flowlauncher.homeScreen.HomeActivity
import com.app.flowlauncher.homeScreen.HomeFragment
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PomodoroTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun <T : View> View.v(id: Int): T = findViewById<T>(id)!!
    private fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!
    /**
     * A new helper on each read, so every check sees the current stored values.
     */
    private val prefs get() = SharedPreferencesHelper(app)
    private val min = 60_000L

    private val svc = PomodoroTimerService::class.java
    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { idleMainLooper() }
    /**
     * Taps the focus line and returns the newest dialog fragment in HomeFragment's child manager:
     * the start sheet when idle, the stop sheet while running.
     */
    private fun clickFocus(a: HomeActivity): View {
        val f = a.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        f.requireView().v<TextView>(R.id.focus_text).performClick(); idleMainLooper()
        return f.childFragmentManager.fragments.filterIsInstance<DialogFragment>().last().requireView()
    }
    /**
     * Drags upward over the pager and, after one second of idling, reports whether it ended on the
     * drawer (page 1).
     */
    private fun drawerOpensOnDrag(a: HomeActivity): Boolean {
        val p = a.v<ViewPager2>(R.id.vertical_view_pager); val rv = p.getChildAt(0); val h = p.height.toFloat()
        fun ev(action: Int, y: Float) = rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50f, y, 0))
        ev(MotionEvent.ACTION_DOWN, h - 5); for (i in 1..9) ev(MotionEvent.ACTION_MOVE, h - i * h / 10); ev(MotionEvent.ACTION_UP, 5f)
        shadowOf(a.mainLooper).idleFor(Duration.ofSeconds(1))
        return p.currentItem == 1
    }
    /**
     * The apply block runs before the service exists, so preferences are set first. The end time
     * is set only when given, while the label is always set (null clears it). TIMER is added only
     * when given, and POMODORO_START unless start is false.
     */
    private fun service(end: Long? = null, label: String? = null, timer: String? = null, start: Boolean = true) =
        Robolectric.buildService(svc, Intent().apply {
            end?.let { prefs.setPomodoroEndTime(it) }; prefs.setPomodoroTimer(label)
            timer?.let { putExtra("TIMER", it) }; if (start) putExtra("POMODORO_START", true)
        }).create().startCommand(0, 1)
    /**
     * Polls up to 200 times at 50 ms (about 10 s), then asserts so a timeout fails the test.
     */
    private fun waitFor(c: () -> Boolean) { repeat(200) { if (c()) return; Thread.sleep(50) }; assertTrue(c()) }
    private fun waitRunning() = waitFor { prefs.isPomodoroStarted() && prefs.getPomodoroStatus() == "POMODORO_RUNNING" }
    /**
     * The status extra of the latest "FLOW_ZONE" broadcast.
     */
    private fun lastExtra() = shadowOf(app).broadcastIntents.last { it.action == "FLOW_ZONE" }.getStringExtra("POMODORO_STATUS")
    private fun timerScreen(label: String) = Robolectric.buildActivity(PomodoroTimerActivity::class.java,
        Intent(app, PomodoroTimerActivity::class.java).putExtra("GOAL-TEXT", "").putExtra("TIMER", label)).setup().get()

    @Test fun focusLineStartsForegroundServiceAndLocksDrawer() {
        val a = home()
        val d = clickFocus(a)
        // Spinner position 1 is "45 mins".
        d.v<Spinner>(R.id.spinner).setSelection(1)
        d.v<TextView>(R.id.start_button).performClick(); idleMainLooper()
        val i = shadowOf(app).nextStartedService
        assertEquals("45 mins", i.getStringExtra("TIMER")); assertEquals("45 mins", prefs.getPomodoroTimer(25))
        val t0 = System.currentTimeMillis()
        val c = Robolectric.buildService(svc, i).create().startCommand(0, 1)
        assertNotNull(shadowOf(c.get()).lastForegroundNotification)
        // End time is compared in whole seconds: 45 × 60 000 / 1000 = 2700.
        assertEquals(45 * min / 1000, (prefs.getPomodoroEndTime() - t0) / 1000)
        waitRunning(); idleMainLooper()
        assertEquals("POMODORO_RUNNING", lastExtra())
        assertEquals("Focus mode on", a.v<TextView>(R.id.focus_text).text)
        assertFalse(drawerOpensOnDrag(a))
        c.destroy()
    }

    @Test fun stopSheetNoKeepsFocusStopEndsIt() {
        val c = service(timer = "25 mins", label = "25 mins"); waitRunning()
        val a = home()
        // "No" closes the stop sheet and keeps the label.
        clickFocus(a).v<TextView>(R.id.no_btn).performClick(); idleMainLooper()
        assertFalse(ShadowDialog.getLatestDialog().isShowing); assertEquals("25 mins", prefs.getPomodoroTimer(25))
        clickFocus(a).v<TextView>(R.id.stop_focus_mode_button).performClick(); idleMainLooper()
        // Stop clears the label and stops the service; destroying it then writes and broadcasts
        // the stopped status.
        assertNull(prefs.getPomodoroTimer(25))
        assertEquals(svc.name, shadowOf(app).nextStoppedService.component!!.className)
        c.destroy(); idleMainLooper()
        assertEquals("POMODORO_STOPPED", prefs.getPomodoroStatus()); assertEquals("POMODORO_STOPPED", lastExtra())
        assertEquals("Focus", a.v<TextView>(R.id.focus_text).text)
        assertTrue(drawerOpensOnDrag(a))
    }

    @Test fun serviceMapsLabelToEndTime() {
        // Each label must map to its paired minutes; start = false shows that the end time is set
        // even without POMODORO_START.
        for ((label, m) in listOf("25 mins" to 25, "45 mins" to 45, "1 hour" to 60, "2 hours" to 60)) {
            val t0 = System.currentTimeMillis()
            service(timer = label, start = false)
            assertEquals(label, m * min / 1000, (prefs.getPomodoroEndTime() - t0) / 1000)
        }
        // A new start while a session runs keeps the new end time.
        val c = service(timer = "25 mins", label = "25 mins"); waitRunning()
        val t0 = System.currentTimeMillis()
        // A second start command to the same running service; the sleep lets it settle before the
        // end time is read.
        c.withIntent(Intent().putExtra("TIMER", "45 mins").putExtra("POMODORO_START", true)).startCommand(0, 2)
        Thread.sleep(300)
        assertEquals(45 * min / 1000, (prefs.getPomodoroEndTime() - t0) / 1000)
        c.destroy()
    }

    @Test fun completionSchedulesNext25MinutesAndRestartsOnlyWithLabel() {
        // The session ends 1.5 s from now, and the label is cleared.
        var end = System.currentTimeMillis() + 1500
        var c = service(end)
        // On finish, the next end is set 25 minutes after the old one, i.e. end + 1 500 000 ms,
        // whatever the label.
        waitFor { prefs.getPomodoroEndTime() == end + 25 * min }
        assertEquals("POMODORO_STOPPED", prefs.getPomodoroStatus()); assertEquals("POMODORO_STOPPED", lastExtra())
        // Without a label the session stays stopped.
        assertFalse(prefs.isPomodoroStarted())
        c.destroy()
        end = System.currentTimeMillis() + 1500
        val sent = { shadowOf(app).broadcastIntents.count { it.action == "FLOW_ZONE" } }; val before = sent()
        c = service(end, "1 hour")
        // With a label the next session starts.
        waitFor { prefs.getPomodoroEndTime() == end + 25 * min && prefs.isPomodoroStarted() }
        Thread.sleep(200)
        // Running, stopped at the end, running again: no stop may follow the next session's start.
        assertEquals("POMODORO_RUNNING", prefs.getPomodoroStatus()); assertEquals(3, sent() - before)
        c.destroy()
    }

    @Test fun timerScreenShowsGoalCountdownAndToggles() {
        val p = Robolectric.buildActivity(PomodoroActivity::class.java).setup().get()
        p.v<EditText>(R.id.goal_edit_text).setText("Read")
        p.v<Spinner>(R.id.spinner).setSelection(1)
        p.v<TextView>(R.id.fab_arrow).performClick()
        val i = shadowOf(p).nextStartedActivity
        val a = Robolectric.buildActivity(PomodoroTimerActivity::class.java, i).setup().get()
        val text = a.v<TextView>(R.id.timer_text); val btn = a.v<TextView>(R.id.start_stop_button)
        // The display starts one second under the 45 minutes, in whole seconds.
        assertEquals("Read", a.v<TextView>(R.id.goal_text_view).text); assertEquals("44m 59s", text.text)
        shadowOf(a.mainLooper).idleFor(Duration.ofMinutes(9))
        // After 9 of 45 minutes it reads 35m 59s, and progress is 9/45 = 20%.
        assertEquals("35m 59s", text.text); assertEquals(20, a.v<ProgressBar>(R.id.pomodoro_progress_bar).progress)
        btn.performClick(); shadowOf(a.mainLooper).idleFor(Duration.ofSeconds(5))
        // STOP pauses: the button reads RESTART and the text stays frozen over 5 s.
        assertEquals("RESTART", btn.text); assertEquals("35m 59s", text.text)
        btn.performClick(); idleMainLooper()
        // RESTART resets to the full 45m 0s and shows STOP.
        assertEquals("STOP", btn.text); assertEquals("45m 0s", text.text)
    }

    @Test fun timerScreenMapsLabelsDefaultsGoalAndFinishes() {
        // The unknown label "x" falls back to 25 minutes.
        for ((label, shown) in listOf("45 mins" to "44m 59s", "1 hour" to "59m 59s", "x" to "24m 59s"))
            assertEquals(shown, timerScreen(label).v<TextView>(R.id.timer_text).text)
        val a = timerScreen("25 mins")
        // An empty goal shows "Focusing".
        assertEquals("Focusing", a.v<TextView>(R.id.goal_text_view).text)
        // 26 minutes passes the 25-minute end, so the button turns to RESTART.
        shadowOf(a.mainLooper).idleFor(Duration.ofMinutes(26))
        assertEquals("RESTART", a.v<TextView>(R.id.start_stop_button).text)
        // A device's last tick can land over a second before the end; the finish still reads 0m 0s.
        PomodoroCountDownTimer(60_000, a).apply { onTick(1_500); onFinish() }
        assertEquals("0m 0s", a.v<TextView>(R.id.timer_text).text)
        assertEquals(100, a.v<ProgressBar>(R.id.pomodoro_progress_bar).progress)
    }
}
