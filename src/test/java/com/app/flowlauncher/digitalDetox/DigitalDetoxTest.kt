/*
 * Robolectric tests that drive the digital detox screens end to end. They cover the entry from
 * customization, the three-page intro with its premium gate, the home screen's empty state, app
 * picking and switch, the days-and-time sheet and launch blocking, plus direct checks of the time
 * window and the 12-hour conversion. The helpers build each activity through setup(), take the
 * next queued start intent and fail on a wrong target class, and run the paused main looper so
 * that posted work settles. Screens share state only through SharedPreferencesHelper, which every
 * test reads and seeds itself.
 */
package com.app.flowlauncher.digitalDetox

import android.app.Activity
import android.app.TimePickerDialog
import android.graphics.Color
import android.view.View
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.app.flowlauncher.*
import com.app.flowlauncher.Customization.CustomizationActivity
import com.app.flowlauncher.allApps.AppLauncher
import com.app.flowlauncher.billing.PremiumActivityV2
import com.revenuecat.purchases.Purchases
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Robolectric.buildActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.util.Calendar
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class DigitalDetoxTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each access builds a new helper over the application and reads whatever the
     * screens stored last.
     */
    private val prefs get() = SharedPreferencesHelper(app)
    /**
     * nextStartedActivity removes the intent from the queue, so two calls check two different
     * starts; the intent is returned so extras can be read.
     */
    private fun started(c: Class<*>) = shadowOf(app).nextStartedActivity.also { assertEquals(c.name, it.component!!.className) }
    /**
     * Runs main-looper tasks due within the next two seconds, which includes delayed as well as
     * immediate posts.
     */
    private fun idle() = ShadowLooper.idleMainLooper(2, SECONDS)
    /**
     * setup() carries the activity through create, start, postCreate and resume before it is
     * returned.
     */
    private inline fun <reified T : Activity> open() = buildActivity(T::class.java).setup().get()
    /**
     * requireViewById throws on a missing id, so a wrong layout fails at the lookup rather than
     * later on a null.
     */
    private fun View.v(id: Int) = requireViewById<View>(id)
    private fun Activity.v(id: Int) = window.decorView.v(id)
    /**
     * Keeps the order of the ids, so a whole row of labels can be compared with one list.
     */
    private fun View.texts(vararg ids: Int) = ids.map { (v(it) as TextView).text.toString() }

    @Test
    fun entryShowsPhilosophyThenIntroLaterHome() {
        val c = open<CustomizationActivity>()
        c.v(R.id.digital_detox_tv).performClick()
        started(DetoxPhilosophyActivity::class.java)
        val p = open<DetoxPhilosophyActivity>()
        // Delayed work must run before the delay text is expected at full opacity.
        idle()
        assertEquals(1f, p.binding.delayTv.alpha)
        p.v(R.id.next_button).performClick()
        started(DigitalDetoxFtuxActivity::class.java)
        assertTrue(p.isFinishing)
        // Once the intro flag is stored, the same entry opens the home screen instead of the
        // philosophy screen.
        prefs.setDetoxFtux()
        c.v(R.id.digital_detox_tv).performClick()
        started(DigitalDetoxHomeActivity::class.java)
    }

    @Test
    fun introPagesAndPremiumGate() {
        val a = open<DigitalDetoxFtuxActivity>()
        // Each click should leave only the following page shown: for i = 0 the expectation is
        // [false, true, false], and for i = 1 it is [false, false, true].
        for ((i, btn) in listOf(R.id.next_btn1, R.id.next_btn2).withIndex()) {
            a.v(btn).performClick()
            idle()
            assertEquals(listOf(0, 1, 2).map { it == i + 1 },
                listOf(R.id.ftux1_layout, R.id.ftux2_layout, R.id.ftux3_layout).map { a.v(it).isShown })
        }
        a.v(R.id.enable_digital_detox).performClick()
        idle()
        // single() fails unless the nudge is the only fragment attached.
        val nudge = a.supportFragmentManager.fragments.single().requireView()
        assertEquals(listOf("Digital Detox is Premium feature"), nudge.texts(R.id.double_tab_title))
        nudge.v(R.id.continue_btn).performClick()
        // Without premium, continue opens the premium screen tagged with source "digital_detox",
        // and the flag stays unset while the intro stays open.
        assertEquals("digital_detox", started(PremiumActivityV2::class.java).getStringExtra("source"))
        assertFalse(prefs.getDetoxFtux() || a.isFinishing)
        // With the entitlement granted, the same button stores the flag, finishes the intro and
        // opens home.
        Purchases.sharedInstance.grantEntitlementForTesting("premium")
        a.v(R.id.enable_digital_detox).performClick()
        assertTrue(prefs.getDetoxFtux() && a.isFinishing)
        started(DigitalDetoxHomeActivity::class.java)
    }

    @Test
    fun homeEmptyStateAppsCardAndSwitch() {
        // Kept as a controller so it can be paused and resumed later to make it rebind.
        val h = buildActivity(DigitalDetoxHomeActivity::class.java).setup()
        val v = h.get().window.decorView
        assertTrue(v.v(R.id.detox_zero_state).isShown && !v.v(R.id.detox_list_card).isShown)
        v.v(R.id.add_image_view).performClick()
        started(DigitalDetoxSelectAppsActivity::class.java)
        val all = open<DigitalDetoxSelectAppsActivity>().v(R.id.all_apps_recycler) as RecyclerView
        idle()
        assertEquals(Color.WHITE, (all.findViewHolderForAdapterPosition(0)!!.itemView.v(R.id.app_name_text_view) as TextView).currentTextColor)
        // Tapping the first row stores its package, and the stored list must then hold exactly the
        // test app's package.
        all.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(listOf(app.packageName), prefs.getDetoxAppsList())
        // Pause and resume make home re-read the list, which swaps the zero state for the card and
        // its count.
        h.pause().resume()
        assertTrue(!v.v(R.id.detox_zero_state).isShown && v.v(R.id.detox_list_card).isShown)
        assertEquals(listOf("1 Apps"), v.texts(R.id.total_apps_tv))
        v.v(R.id.digital_detox).performClick()
        assertTrue(prefs.getDigitalDetoxState().isEnabled)
        // A fresh home instance reads the enabled state, so its switch starts checked, and
        // toggling it stores the state as disabled.
        val sw = open<DigitalDetoxHomeActivity>().v(R.id.digital_detox) as Checkable
        assertTrue(sw.isChecked)
        sw.toggle()
        assertFalse(prefs.getDigitalDetoxState().isEnabled)
    }

    @Test
    fun daysSheetShowsAndSaves() {
        // Seeds a disabled state from 9:05 to 19:30 on days 1 and 7.
        prefs.setDigitalDetoxState(DigitalDetoxState(false, "9:05", "19:30", listOf(1, 7)))
        val h = open<DigitalDetoxHomeActivity>()
        h.v(R.id.edit_days_time).performClick()
        idle()
        val d = h.supportFragmentManager.fragments.single().requireView()
        val times = intArrayOf(R.id.from_time, R.id.start_am_pm, R.id.end_time, R.id.end_am_pm)
        // 19:30 appears as "7:30" with "pm", and the morning start keeps "am".
        assertEquals(listOf("9:05", "am", "7:30", "pm"), d.texts(*times))
        val days = listOf(R.id.sun, R.id.mon, R.id.tue, R.id.wed, R.id.thu, R.id.fri, R.id.sat).map { d.v(it) }
        // Days 1 and 7 select the first and last chips, Sunday and Saturday, so day numbers run
        // from Sunday = 1.
        assertEquals(listOf(0, 6), days.indices.filter { days[it].isSelected })
        // Clicking Sunday and Monday flips both: Sunday goes off and Monday comes on, which leaves
        // days 2 and 7.
        days.take(2).forEach { it.performClick() }
        for ((id, hm) in listOf(R.id.from_time to 6, R.id.end_time to 23)) {
            // Each picker is set to hour 6 or 23 at minute 45 and confirmed with button -1,
            // DialogInterface.BUTTON_POSITIVE.
            d.v(id).performClick()
            (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(hm, 45); getButton(-1).performClick() }
            idle()
        }
        assertEquals(listOf("6:45", "am", "11:45", "pm"), d.texts(*times))
        d.v(R.id.save_tv).performClick()
        // Saving stores the state as enabled even though the seeded state was disabled.
        assertEquals(DigitalDetoxState(true, "6:45", "23:45", listOf(2, 7)), prefs.getDigitalDetoxState())
        assertTrue((h.v(R.id.digital_detox) as Checkable).isChecked) // the switch shows the saved state at once
        h.v(R.id.digital_detox).performClick() // the switch keeps the days just saved
        assertEquals(listOf(2, 7), prefs.getDigitalDetoxState().daysList)
    }

    @Test
    fun detoxAppPausedOnlyInsideWindow() {
        // The windows below are built around the current hour.
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val m = AppInfoModel("com.a", "com.a", "Game", null, null, null, null, null, "com.a.Main")
        prefs.setDetoxAppsList(listOf("com.a"))
        // The first window runs from this hour to the next hour's :59, so it contains now; the
        // second starts two hours later and never does. With % 24, hour 23 gives "23:00"–"0:59"
        // and then "1:00"–"2:59".
        for (start in listOf(h, h + 2)) {
            prefs.setDigitalDetoxState(DigitalDetoxState(true, "${start % 24}:00", "${(start + 1) % 24}:59", (1..7).toList()))
            AppLauncher.launch(app, m)
        }
        // Only the launch inside the window is refused with a toast, only the later launch starts
        // the app's activity, and no third start is queued.
        assertEquals("Game is paused by digital detox", ShadowToast.getTextOfLatestToast())
        assertEquals("com.a.Main", shadowOf(app).nextStartedActivity.component!!.className)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun windowWrapsAndSundayIs1() {
        // 2 June 2024 is a Sunday
        fun at(day: Int, h: Int, m: Int) = Calendar.getInstance().apply { set(2024, 5, 1 + day, h, m) }
        val day = DigitalDetoxState(true, "9:00", "17:30", listOf(1))
        val night = DigitalDetoxState(true, "22:00", "7:00", listOf(1))
        // The day window is on at 9:00 and 17:29, off at 17:30 (its end is excluded), off at 8:59
        // and off on Monday. The night window crosses midnight: on at 23:00 and 6:59, off at 7:00
        // and noon. A disabled state is never active.
        assertEquals(listOf(true, true, false, false, false, true, true, false, false, false),
            listOf(at(1, 9, 0), at(1, 17, 29), at(1, 17, 30), at(1, 8, 59), at(2, 10, 0)).map { day.isActiveAt(it) } +
                listOf(at(1, 23, 0), at(1, 6, 59), at(1, 7, 0), at(1, 12, 0)).map { night.isActiveAt(it) } +
                day.copy(isEnabled = false).isActiveAt(at(1, 10, 0)))
    }

    @Test
    fun convertTo12Hour() {
        // 21:05 becomes 9:05, hour 0 becomes 12, 12:00 stays 12:00, and "07:00" loses its leading
        // zero.
        assertEquals(listOf("9:05", "12:30", "12:00", "7:00"),
            listOf("21:05", "0:30", "12:00", "07:00").map { DetoxDaysDialog().convertTo12HourFormat(it) })
    }
}
