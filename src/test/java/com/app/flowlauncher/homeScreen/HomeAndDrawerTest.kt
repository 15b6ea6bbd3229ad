/*
 * Robolectric UI tests that drive HomeActivity and FavoritesActivity through their real views,
 * where page 0 of the vertical pager is the home list and page 1 is the app drawer. Apps are
 * registered on the shadow package manager with launcher intent filters, and preferences are
 * written through SharedPreferencesHelper. Checks read rows, dialogs, started activities, haptics
 * and bitmap pixels back from views and shadows. Each test installs its apps before starting an
 * activity so that the activity lists them. After each click or page change the main looper is
 * idled so posted work lands before the asserts.
 */
package com.app.flowlauncher.homeScreen

import android.app.StatusBarManager
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo.CATEGORY_AUDIO
import android.content.pm.ApplicationInfo.CATEGORY_GAME
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.HapticFeedbackConstants.CLOCK_TICK
import android.view.HapticFeedbackConstants.LONG_PRESS
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.app.flowlauncher.R
import com.app.flowlauncher.SharedPreferencesHelper
import com.app.flowlauncher.allApps.AllAppsFragment
import com.app.flowlauncher.allApps.selectedItem
import com.app.flowlauncher.favorites.FavoritesActivity
import com.app.flowlauncher.settings.SettingsActivity
import com.l4digital.fastscroll.FastScroller
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit.SECONDS

@Implements(StatusBarManager::class)
class ShadeShadow {
    @Implementation fun expandNotificationsPanel() { expanded++ }
    /**
     * The count is static and outlives a single test, so the test that reads it sets it to zero
     * first.
     */
    companion object { var expanded = 0 }
}

/**
 * NATIVE graphics gives real bitmaps whose pixels the icon test reads; the tall screen matters
 * because views() needs a laid-out holder at every adapter position, so each checked list must fit
 * on screen at once.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1200dp")
class HomeAndDrawerTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val prefs = SharedPreferencesHelper(ctx)
    /**
     * Apps are installed through this shadow and exist only for the current test.
     */
    private val spm = shadowOf(ctx.packageManager)
    private val A = "com.x.alpha"; private val B = "com.x.beta"; private val Z = "com.x.zed"

    /**
     * Registers the activity "<package>.Main" with a label and an ApplicationInfo category (-1 for
     * none), plus a MAIN/LAUNCHER filter so launcher queries find it; returns its ComponentName
     * for launch and icon checks.
     */
    private fun add(p: String, label: String, cat: Int = -1) = ComponentName(p, "$p.Main").also {
        spm.addActivityIfNotPresent(it).apply { nonLocalizedLabel = label; applicationInfo.category = cat }
        spm.addIntentFilterForActivity(it, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }
    /**
     * selectedItem is the drawer's chip selection, a top-level variable that outlives one test, so
     * it is reset to the "All" chip at 0. Alpha and Beta are games; the lowercase "avocado" and
     * Zed have no category, which the sort, tag and chip checks rely on.
     */
    private fun apps() { selectedItem = 0; add(A, "Alpha", CATEGORY_GAME); add("com.x.avocado", "avocado"); add(B, "Beta", CATEGORY_GAME); add(Z, "Zed") }
    /**
     * Paging without smooth scrolling and then idling leaves the target page laid out before any
     * check.
     */
    private fun ctl(page: Int): ActivityController<HomeActivity> =
        Robolectric.buildActivity(HomeActivity::class.java).setup().also { it.get().vp().setCurrentItem(page, false); idleMainLooper() }
    private fun start(page: Int) = ctl(page).get()
    /**
     * single() fails the test when the activity holds none, or more than one, fragment of that
     * type.
     */
    private inline fun <reified F : Fragment> HomeActivity.frag() = supportFragmentManager.fragments.filterIsInstance<F>().single()
    private fun HomeActivity.vp() = frag<HomeVerticalSlidingFragment>().requireView().v<ViewPager2>(R.id.vertical_view_pager)
    private fun HomeActivity.drawer() = frag<AllAppsFragment>().requireView() as RecyclerView
    private fun HomeActivity.home() = frag<HomeFragment>().requireView().v<RecyclerView>(R.id.home_apps_recycler)
    /**
     * Throws a null pointer when any position has no laid-out holder.
     */
    private fun RecyclerView.views() = (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView }
    private fun <T : View> View.v(id: Int): T = findViewById<T>(id)!!
    private fun View.t(id: Int) = v<TextView>(id)
    /**
     * First row whose app name matches; throws when none does.
     */
    private fun RecyclerView.row(label: String) = views().first { it.findViewById<TextView>(R.id.app_name_text_view)?.text == label }
    // Rows as "tag label" (tag only when shown).
    private fun RecyclerView.rows() = views().mapNotNull { v ->
        v.findViewById<TextView>(R.id.app_name_text_view)?.let { v.t(R.id.app_name_tag).run { if (isShown) "$text " else "" } + it.text }
    }
    /**
     * Pops the oldest activity start not yet read, so successive calls see successive launches.
     */
    private fun launched() = shadowOf(ctx).nextStartedActivity
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Clicks item `which` in the latest AlertDialog's list, then idles so its action runs.
     */
    private fun choose(which: Int) { dialog().listView.performItemClick(null, which, 0); idleMainLooper() }

    @Test fun favouritesPickedShowOnHomeInOrderWithUsageTapLaunchesLongPressOptions() {
        apps()
        // Zed gets 300 000 ms in the foreground, five minutes, which its home row must show as
        // "5m".
        shadowOf(ctx.getSystemService(UsageStatsManager::class.java)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
            UsageStatsBuilder.newBuilder().setPackageName(Z).setFirstTimeStamp(System.currentTimeMillis() - 1000)
                .setLastTimeStamp(System.currentTimeMillis()).setTotalTimeInForeground(300_000).build())
        val f = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get().window.decorView
        val favs = f.v<RecyclerView>(R.id.favorites_recycler); val all = f.v<RecyclerView>(R.id.apps_recycler)
        // Taps in the all-apps list add favourites in tap order (Zed, Beta, Alpha); tapping Beta
        // in the favourites list then removes it and returns it to the all-apps list.
        for (l in listOf("Zed", "Beta", "Alpha")) { all.row(l).performClick(); idleMainLooper() }
        favs.row("Beta").performClick(); idleMainLooper()
        assertEquals(listOf(Z, A), prefs.getFavoriteApps())
        assertEquals(listOf("Zed", "Alpha"), favs.rows())
        assertTrue("Beta" in all.rows() && "Zed" !in all.rows())
        val home = start(0).home()
        // Home lists the favourites in their saved order.
        assertEquals(listOf("Zed", "Alpha"), home.rows())
        assertEquals("5m", home.views()[0].t(R.id.usage_time_text).text)
        home.views()[0].v<View>(R.id.app_click_view).performClick()
        assertEquals(ComponentName(Z, "$Z.Main"), launched().component)
        // Long-press on the second row (Alpha) opens the options; item 1, "App info", opens the
        // system details screen for Alpha's package.
        home.views()[1].v<View>(R.id.app_click_view).performLongClick()
        assertEquals(listOf("Hide app", "App info"), (0..1).map { dialog().listView.adapter.getItem(it) })
        choose(1)
        launched().let { assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action); assertEquals("package:$A", it.dataString) }
    }

    @Test fun drawerSortsWithTagsLeavesHiddenOutFastScrollsAndOpensSettings() {
        apps(); prefs.setHiddenApps(listOf(Z))
        val a = start(1); val rv = a.drawer()
        // Zed is hidden, so it is missing. "avocado" sorts between Alpha and Beta regardless of
        // case, and has no tag because only the first app of a letter shows one. The launcher's
        // own entry is listed too.
        assertEquals(listOf("A Alpha", "avocado", "B Beta", "F Flow Launcher"), rv.rows())
        assertEquals("Apps", rv.views()[0].t(R.id.header).text)
        rv.views()[0].v<View>(R.id.settings_iv).performClick()
        assertEquals(SettingsActivity::class.java.name, launched().component!!.className)
        // The section indexer is read from a private field of the list by reflection.
        val ix = ReflectionHelpers.getField<FastScroller.SectionIndexer>(rv, "sectionIndexer")
        // Positions 0 to 2 are the header, the search bar and the chips; the search bar at 1 reads
        // "#", and apps start at 3.
        assertEquals("#", ix.getSectionText(1))
        // A haptic tick fires only when the letter changes. Position 3 gives "A" and a tick. After
        // a manual LONG_PRESS marks the log, position 4 (avocado, still "A") leaves LONG_PRESS
        // last, and position 5 ("B") ticks again.
        assertEquals("A", ix.getSectionText(3)); assertEquals(CLOCK_TICK, shadowOf(rv).lastHapticFeedbackPerformed())
        rv.performHapticFeedback(LONG_PRESS)
        assertEquals("A", ix.getSectionText(4)); assertEquals(LONG_PRESS, shadowOf(rv).lastHapticFeedbackPerformed())
        assertEquals("B", ix.getSectionText(5)); assertEquals(CLOCK_TICK, shadowOf(rv).lastHapticFeedbackPerformed())
    }

    @Test fun categoryChipsFilterTheDrawer() {
        apps()
        val c = ctl(1); val rv = c.get().drawer()
        // The chips are the children of the inner list in drawer row 2.
        fun chips() = rv.views()[2].v<RecyclerView>(R.id.category_recycler_view).run { (0 until childCount).map { getChildAt(it) as TextView } }
        fun chip(n: String) { chips().first { it.text == n }.performClick(); idleMainLooper() }
        assertEquals("All", chips()[0].text)
        chip("Games")
        // Games keeps only Alpha and Beta, and filtered rows carry no letter tags.
        assertEquals(listOf("Alpha", "Beta"), rv.rows())
        chip("All")
        // "All" restores every app with its tag, Zed included since nothing is hidden here.
        assertEquals(listOf("A Alpha", "avocado", "B Beta", "F Flow Launcher", "Z Zed"), rv.rows())
        // A new app's category keeps its chip when the whole drawer is rebound (the hide-icons switch).
        add("com.x.song", "Song", CATEGORY_AUDIO); prefs.setHideAppIcons(true); c.pause().resume(); idleMainLooper()
        // Only three chips appear, so apps with category -1 add none.
        assertEquals(listOf("All", "Games", "Music & Audio"), chips().map { it.text.toString() })
    }

    @Test fun searchDialogFiltersByLabelAndLaunches() {
        apps()
        val rv = start(1).drawer()
        // The search bar is drawer row 1; the click opens a dialog with its own list and text
        // field.
        rv.views()[1].v<View>(R.id.search_bar).performClick(); idleMainLooper()
        val d = ShadowDialog.getLatestDialog()
        val w = d.window!!.decorView; val list = w.v<RecyclerView>(R.id.search_recycler); val edit = w.v<EditText>(R.id.search_edit_text)
        fun type(q: String): List<String> { edit.setText(q); idleMainLooper(); return list.rows() }
        // Matching ignores case and finds the query anywhere in the label, so "ET" hits only
        // "Beta".
        assertEquals(listOf("Beta"), type("ET"))
        assertTrue(type("").size in setOf(0, 5)) // none or all
        type("zE"); list.row("Zed").performClick()
        // Launching from search also dismisses the dialog.
        assertEquals(ComponentName(Z, "$Z.Main"), launched().component); assertFalse(d.isShowing)
    }

    @Test fun hideAppFromOptionsLeavesDrawerAndHome() {
        apps(); prefs.setFavoriteApps(listOf(A, B))
        val a = start(1); val rv = a.drawer()
        // Option 0 is "Hide app".
        rv.row("Alpha").v<View>(R.id.app_click_view).performLongClick(); choose(0)
        // Hiding also drops the app from the favourites.
        assertEquals(listOf(A), prefs.getHiddenApps()); assertEquals(listOf(B), prefs.getFavoriteApps())
        // With Alpha gone, avocado is the first "A" app and takes the tag.
        assertEquals(listOf("A avocado", "B Beta", "F Flow Launcher", "Z Zed"), rv.rows())
        a.vp().setCurrentItem(0, false); idleMainLooper()
        // Home shows the favourites without the hidden one.
        assertEquals(listOf("Beta"), a.home().rows())
    }

    @Test fun focusModeLocksTheDrawerOnlyWhileRunning() {
        val a = start(0); val vp = a.vp()
        // Drags upward on the pager's inner view in ten steps, from 5 px above the bottom to 5 px
        // from the top. It then waits 3 s and reports whether a snackbar appeared.
        fun toDrawer(): Boolean {
            val rv = vp.getChildAt(0); val h = rv.height.toFloat()
            fun ev(action: Int, y: Float) = rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50f, y, 0))
            ev(MotionEvent.ACTION_DOWN, h - 5); for (i in 1..9) ev(MotionEvent.ACTION_MOVE, h - i * h / 10); ev(MotionEvent.ACTION_UP, 5f)
            idleMainLooper(3, SECONDS); return a.findViewById<View>(R.id.snackbar_text) != null
        }
        // Without focus mode the drag reaches the drawer (page 1) with no snackbar.
        assertFalse(toDrawer()); assertEquals(1, vp.currentItem)
        vp.setCurrentItem(0, false); idleMainLooper()
        // The running status in preferences is enough to lock the drawer; no service is started
        // here.
        prefs.setPomodoroStatus("POMODORO_RUNNING")
        assertTrue(toDrawer()); assertEquals(0, vp.currentItem)
        assertTrue(a.window.decorView.t(R.id.snackbar_text).text.startsWith("Only Home-screen apps"))
        // Opening the home page while focus runs is no move toward the drawer.
        assertNull(start(0).findViewById<View>(R.id.snackbar_text))
    }

    /**
     * Each run of the home page shows at most one first-run hint, the feed hint first, and each
     * hint is marked played after 3 s.
     */
    @Test fun firstRunHintsPlayOnceEach() {
        val c = ctl(0); val v = c.get().frag<HomeVerticalSlidingFragment>().requireView()
        val feed = v.v<View>(R.id.feeds_anim); val up = v.v<View>(R.id.swipe_up_anim)
        fun shown() = listOf(feed.isShown, up.isShown)
        // A first start shows only the feed hint.
        assertEquals(listOf(true, false), shown())
        idleMainLooper(3, SECONDS)
        // After 3 s the feed hint hides, and only it is marked played.
        assertEquals(listOf(false, false), shown()); assertTrue(prefs.getFeedFtuxPlayed()); assertFalse(prefs.getAppsFtuxPlayed())
        c.pause().resume()
        // The next resume plays the swipe-up hint.
        assertEquals(listOf(false, true), shown())
        idleMainLooper(3, SECONDS); assertTrue(prefs.getAppsFtuxPlayed())
        c.pause().resume()
        // With both hints marked played, later resumes show neither.
        assertEquals(listOf(false, false), shown())
    }

    @Config(shadows = [ShadeShadow::class])
    @Test fun downwardSwipeOnHomeOrItsFavouritesExpandsTheShadeWhileRowsStillTakeTapsAndSwipesUp() {
        apps(); prefs.setFavoriteApps(listOf(A))
        ShadeShadow.expanded = 0
        val a = start(0); val root = a.frag<HomeFragment>().requireView(); val list = a.home()
        val t = SystemClock.uptimeMillis()
        // All events share one down time and x = 200, so each run of calls reads as one gesture.
        fun ev(v: View, act: Int, y: Float) = v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, act, 200f, y, 0))
        for (v in listOf(root, list)) { ev(v, MotionEvent.ACTION_DOWN, 20f); ev(v, MotionEvent.ACTION_MOVE, 60f); ev(v, MotionEvent.ACTION_MOVE, 200f); ev(v, MotionEvent.ACTION_UP, 200f) }
        // Each view gets a downward drag from 20 to 200, and one expand per view makes 2, so the
        // favourites list also passes down-swipes on.
        assertEquals(2, ShadeShadow.expanded)
        // A tap (down and up at 20 with no movement) on the list still launches the first
        // favourite, Alpha.
        ev(list, MotionEvent.ACTION_DOWN, 20f); ev(list, MotionEvent.ACTION_UP, 20f); idleMainLooper()
        assertEquals(ComponentName(A, "$A.Main"), launched().component)
        // Maps 20 px below the list's top into the pager's coordinates, so the upward drag starts
        // over a favourite row.
        val pager = a.vp().getChildAt(0); val y = list.top + root.top + 20f
        ev(pager, MotionEvent.ACTION_DOWN, y); for (i in 1..9) ev(pager, MotionEvent.ACTION_MOVE, y - i * pager.height / 10); ev(pager, MotionEvent.ACTION_UP, y - pager.height)
        idleMainLooper(1, SECONDS)
        // The upward drag from over the list still opens the drawer.
        assertEquals(1, a.vp().currentItem)
    }

    @Test fun homeIconsComeFromIconsHandlerOrTextOnly() {
        val cn = add(A, "Alpha"); spm.addActivityIcon(cn, ColorDrawable(Color.RED))
        // With shape 1 the bitmap must have a transparent corner pixel and the source colour at
        // its centre, which assertCircle checks.
        prefs.setIconShape(1); prefs.setFavoriteApps(listOf(A))
        fun assertCircle(icon: ImageView) {
            // Icons arrive after binding, so this polls up to 100 times (20 ms sleep plus an idle
            // each, about 2 s) before reading the bitmap.
            repeat(100) { if (icon.drawable == null) { Thread.sleep(20); idleMainLooper() } }
            val bmp = (icon.drawable as BitmapDrawable).bitmap
            assertEquals(0, bmp.getPixel(0, 0)); assertEquals(Color.RED, bmp.getPixel(bmp.width / 2, bmp.height / 2))
        }
        val c = ctl(0)
        assertCircle(c.get().home().views()[0].v(R.id.app_icon))
        assertCircle(start(1).drawer().row("Alpha").v(R.id.app_icon))
        // A row rebound while its last icon load is under way shows only the new app's icon.
        spm.addActivityIcon(add(B, "Beta"), ColorDrawable(Color.BLUE))
        // Beta was added after the first activities started, so a fresh drawer is built to list
        // it.
        val rv = start(1).drawer(); val ad = rv.adapter!!; val main = shadowOf(Looper.getMainLooper())
        val (pa, pb) = listOf("Alpha", "Beta").map { rv.getChildAdapterPosition(rv.row(it)) }
        // h is the holder that now shows Alpha; it is rebound by hand below.
        val h = rv.findViewHolderForAdapterPosition(pa)!!; val icon = h.itemView.v<ImageView>(R.id.app_icon)
        fun center() = (icon.drawable as? BitmapDrawable)?.bitmap?.run { getPixel(width / 2, height / 2) }
        // Rebinds h to Beta and waits until its centre turns blue.
        ad.onBindViewHolder(h, pb); repeat(100) { if (center() != Color.BLUE) { Thread.sleep(20); idleMainLooper() } }
        // Gives that load's leftover work time to finish before the next step.
        Thread.sleep(200); idleMainLooper()
        // Binding back to Alpha starts a red load; runOneTask runs only the next main task.
        ad.onBindViewHolder(h, pa); main.runOneTask()
        // Waits up to about 2 s for a task to be queued on the main looper, which this sequence
        // takes as Alpha's posted result.
        repeat(100) { if (main.isIdle) Thread.sleep(20) }
        // Rebinds to Beta before that result runs; the single task run here must not turn the icon
        // red.
        ad.onBindViewHolder(h, pb); main.runOneTask()
        assertEquals(Color.BLUE, center())
        // Pause and resume rebind home with icons hidden.
        prefs.setHideAppIcons(true); c.pause().resume(); idleMainLooper()
        val r = c.get().home().views()[0]
        // The icon stays INVISIBLE rather than GONE, and the label moves to its own text view.
        assertEquals(View.INVISIBLE, r.v<View>(R.id.app_icon).visibility)
        assertEquals("Alpha", r.t(R.id.no_image_app_name_text_view).text.toString())
        assertTrue(r.t(R.id.no_image_app_name_text_view).isShown)
    }
}
