/*
 * Robolectric tests for the customisation screen and the wallpaper picker. Results are read back
 * through SharedPreferencesHelper, the shadow package manager and the app's icon handler. open()
 * builds a fresh activity each time, so a value seen after reopening proves it was stored and not
 * just held by the view. settle() runs pending UI tasks, delayed ones included, after clicks that
 * post work. Native graphics mode lets the shape test read real bitmap pixels.
 */
package com.app.flowlauncher.Customization

import android.app.Activity
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.app.flowlauncher.Flow
import com.app.flowlauncher.R
import com.app.flowlauncher.SharedPreferencesHelper
import com.app.flowlauncher.Utils.UserHandle
import com.app.flowlauncher.digitalDetox.*
import com.app.flowlauncher.hideApps.*
import com.app.flowlauncher.settings.PomodoroActivity
import com.app.flowlauncher.wallpaper.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CustomizationTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val prefs = SharedPreferencesHelper(ctx)
    private val spm = shadowOf(ctx.packageManager)
    private val app = ComponentName("com.some.app", "com.some.app.Main")
    /**
     * A getter, so each use fetches the handler again; the !! fails the test if the application
     * has none.
     */
    private val h get() = Flow.getApplication(ctx).iconsHandler!!
    private fun open() = Robolectric.buildActivity(CustomizationActivity::class.java).setup().get()
    private fun settle() = ShadowLooper.runUiThreadTasksIncludingDelayedTasks()
    /**
     * The handler's current icon for the fake app, which the shape and pack checks compare
     * against.
     */
    private fun icon() = h.getDrawableIconForPackage(app.packageName, UserHandle(), app)
    private fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!
    private fun <T : View> View.v(id: Int): T = findViewById<T>(id)!!
    /**
     * Looks inside the i-th laid-out child, so the row has to be on screen.
     */
    private fun RecyclerView.row(i: Int, id: Int) = getChildAt(i).v<View>(id)
    private fun rv(a: Activity, id: Int) = a.v<RecyclerView>(id)

    @Test
    fun hideIconsSwitchIsStoredAndReadBack() {
        // The first assertion relies on one click turning the switch on from its stored default of
        // off.
        open().v<SwitchCompat>(R.id.hide_icons_switch).performClick()
        assertTrue(prefs.getHideAppIcons())
        assertTrue(open().v<SwitchCompat>(R.id.hide_icons_switch).isChecked)
    }

    @Test
    fun pickedShapeIsStoredHighlightedAndDrawn() {
        spm.addActivityIcon(app, ColorDrawable(Color.RED))
        // With no shape chosen yet, the raw activity drawable comes back unchanged.
        assertTrue(icon() is ColorDrawable)
        val shapes = rv(open(), R.id.icon_shape_recycler)
        // Row 1 is the first shape after the default. Afterwards row 0 must lose its highlight,
        // and a reopened screen must highlight row 1.
        shapes.getChildAt(1).performClick(); settle()
        assertEquals(1, prefs.getIconShape())
        assertEquals(View.GONE, shapes.row(0, R.id.selectable_group).visibility)
        assertEquals(View.VISIBLE, rv(open(), R.id.icon_shape_recycler).row(1, R.id.selectable_group).visibility)
        // A shaped icon is a bitmap: pixel (0,0) is fully transparent (0) while (96,96) keeps the
        // app's red, which shows a mask was applied.
        val bmp = (icon() as BitmapDrawable).bitmap
        assertEquals(0, bmp.getPixel(0, 0))
        assertEquals(Color.RED, bmp.getPixel(96, 96))
    }

    @Test
    fun iconPackSheetListsPacksWithIconsStoresPickAndFallsBackToAppIcon() {
        // Both packages answer the THEMES intent, but only com.pack.a gets an icon, so the listing
        // is expected to show only that pack.
        for (p in listOf("com.pack.a", "com.pack.gone")) {
            val c = ComponentName(p, "$p.Main")
            spm.addActivityIfNotPresent(c)
            spm.addIntentFilterForActivity(c, IntentFilter("org.adw.launcher.THEMES"))
        }
        spm.setApplicationIcon("com.pack.a", ColorDrawable(Color.GREEN))
        spm.addActivityIcon(app, ColorDrawable(Color.RED))
        // Loads the red icon once. After the pack switch, the test expects the newly registered
        // blue drawable, not the earlier one.
        icon()
        val blue = ColorDrawable(Color.BLUE).also { spm.addActivityIcon(app, it) }
        val a = open()
        a.v<View>(R.id.icon_pack_tv).performClick(); settle()
        val list = a.supportFragmentManager.fragments.single { it is IconPackListingDialog }.requireView().v<RecyclerView>(R.id.icon_pack_recycler)
        fun label(i: Int) = (list.row(i, R.id.label_tv) as TextView).text.toString()
        // Expected rows: the default entry, each pack that has an icon, and a store link last.
        assertEquals(listOf("Default (No Icon Pack)", "com.pack.a", "Get more icon packs"), (0 until list.childCount).map(::label))
        // The pack's ColorDrawable icon is expected to be shown as a BitmapDrawable.
        assertTrue(list.row(1, R.id.icon_iv).let { it as ImageView }.drawable is BitmapDrawable)
        list.getChildAt(1).performClick(); settle()
        assertEquals("com.pack.a", prefs.selectedIconPack)
        assertEquals(View.VISIBLE, list.row(1, R.id.check_tv).visibility)
        assertEquals(View.GONE, list.row(0, R.id.check_tv).visibility)
        // pack has no appfilter: the app's own, refreshed icon
        assertSame(blue, icon())
        // The last row opens a store search instead of picking a pack.
        list.getChildAt(2).performClick()
        assertTrue(shadowOf(a).nextStartedActivity.dataString!!.contains("store/search"))
    }

    @Test
    fun wallpaperCategoryShowsItsWallsAndTapSetsWallpaper() {
        // Resets the top-level selection, which would otherwise carry over from other tests in the
        // same JVM.
        selectedItem = 0; selectedCategory = "Nature"
        val a = Robolectric.buildActivity(WallpaperActivity::class.java).setup().get()
        val cats = rv(a, R.id.categories_recycler)
        val walls = rv(a, R.id.wallpaper_recycler)
        fun colors() = (0..1).map { (cats.getChildAt(it) as TextView).currentTextColor }
        // Text colours of a selected and an unselected category row.
        val sel = Color.parseColor("#2E2F31"); val off = Color.parseColor("#6C6C6C")
        assertEquals(listOf(sel, off), colors())
        cats.getChildAt(1).performClick(); settle()
        assertEquals(listOf(off, sel), colors())
        // Row 1 is Abstract because category rows follow the activity's map order.
        assertEquals(listOf(R.drawable.wall_abstract_1, R.drawable.wall_abstract_2), (walls.adapter as WallpaperAdapter).wallpapers)
        walls.getChildAt(0).performClick()
        assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast())
        // Robolectric's shadow keeps the bitmap set as the system wallpaper.
        assertNotNull(shadowOf(WallpaperManager.getInstance(a)).getBitmap(WallpaperManager.FLAG_SYSTEM))
    }

    @Test
    fun entriesOpenTheirScreensByState() {
        val a = open()
        // Clicks each entry in turn and returns the class of each started activity, taking them
        // from the shadow queue in order.
        fun go(vararg ids: Int) = ids.map { a.v<View>(it).performClick(); shadowOf(a).nextStartedActivity.component!!.className }
        fun names(vararg c: Class<*>) = c.map { it.name }
        assertEquals(names(WallpaperActivity::class.java, PomodoroActivity::class.java, ChoosePrivacyPasscodeActivity::class.java,
            DetoxPhilosophyActivity::class.java), go(R.id.wallpapers_tv, R.id.pomodoro_tv, R.id.hidden_apps_tv, R.id.digital_detox_tv))
        // With a passcode set and the detox intro marked done, the same two entries must open the
        // passcode check and the detox home.
        prefs.setPrivacyPasscode(1234); prefs.setDetoxFtux()
        assertEquals(names(EnterPrivacyPasscode::class.java, DigitalDetoxHomeActivity::class.java), go(R.id.hidden_apps_tv, R.id.digital_detox_tv))
    }
}
