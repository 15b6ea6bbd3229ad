/*
 * Starts HomeActivity under Robolectric on a 360x640dp xhdpi screen and checks the pager setup,
 * then renders the screen to a PNG and prints its visible texts. findAll walks the whole view
 * tree, parent before children, and both the pager lookup and the text listing use it.
 */
package com.app.flowlauncher

import android.app.WallpaperManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.app.flowlauncher.feeds.FeedsFragment
import com.app.flowlauncher.homeScreen.HomeActivity
import com.app.flowlauncher.homeScreen.HomeVerticalSlidingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The start: launches HomeActivity as the system would, writes a screenshot of the home screen to
 * target/home-screen.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LauncherStartTest {

    @Test
    fun homeActivityStartsOnTheHomePageWithItsTwoPages() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Lets the pager attach its page fragments before the test looks for them.
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        val pager = findAll(root).filterIsInstance<ViewPager2>().first()
        assertEquals(2, pager.adapter!!.itemCount)
        assertEquals(1, pager.currentItem)
        // Only the home page's fragment is expected now; the feed's is checked after switching.
        assertTrue(activity.supportFragmentManager.fragments.any { it is HomeVerticalSlidingFragment })

        // The window is see-through, so the wallpaper goes under it as on a phone.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Falls back to a dark grey fill when no wallpaper drawable is available.
        val wallpaper = WallpaperManager.getInstance(activity).drawable ?: ColorDrawable(Color.rgb(0x21, 0x21, 0x21))
        wallpaper.setBounds(0, 0, root.width, root.height)
        wallpaper.draw(canvas)
        root.draw(canvas)
        // An opaque corner pixel shows that the wallpaper fill sits under any transparency in the
        // window.
        assertEquals(255, Color.alpha(bitmap.getPixel(0, 0)))
        // A relative path under the working directory; FileOutputStream throws if the target
        // directory is missing.
        File("target/home-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        findAll(root).filter { it is TextView && it.isShown && it.text.isNotBlank() }
            .forEach { println("on screen: " + (it as TextView).text) }

        // Switching without animation and idling again lets the adapter create the feed page.
        pager.setCurrentItem(0, false)
        ShadowLooper.idleMainLooper()
        assertTrue(activity.supportFragmentManager.fragments.any { it is FeedsFragment })
    }

    /**
     * Pre-order traversal: the view itself, then each child's subtree in child order.
     */
    private fun findAll(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { findAll(view.getChildAt(it)) } else emptyList()
}
