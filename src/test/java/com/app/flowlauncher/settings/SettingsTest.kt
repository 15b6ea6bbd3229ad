package com.app.flowlauncher.settings

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.app.flowlauncher.Customization.CustomizationActivity
import com.app.flowlauncher.R
import com.app.flowlauncher.favorites.FavoritesActivity
import com.app.flowlauncher.homeScreen.HomeActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.xmlpull.v1.XmlPullParser.*

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val store = "details?id=com.app.flowlauncher"
    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private fun shortcut(t: String?) =
        Robolectric.buildActivity(ShortcutActivity::class.java, Intent().putExtra("shortcutType", t)).setup().get()
    private fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!
    private fun click(a: Activity, id: Int): Intent? {
        a.v<View>(id).performClick(); ShadowLooper.idleMainLooper()
        return shadowOf(a).nextStartedActivity
    }
    private fun panels(a: Activity) = listOf(R.id.feedback_layout, R.id.discount_layout).map { a.v<View>(it).visibility }

    @Test
    fun settingsRowsStartTheirTargets() {
        val a = settings()
        assertEquals("Launcher\nSettings", a.v<TextView>(R.id.header).text)
        assertEquals(FavoritesActivity::class.java.name, click(a, R.id.edit_favorites_view)!!.component!!.className)
        assertEquals(CustomizationActivity::class.java.name, click(a, R.id.customization_btn)!!.component!!.className)
        assertEquals(Settings.ACTION_HOME_SETTINGS, click(a, R.id.default_launcher_view)!!.action)
        val share = click(a, R.id.share_view)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(store))
        assertEquals("market://$store", click(a, R.id.rating_view)!!.dataString)
        assertEquals("https://privacy.example/privacy.html", click(a, R.id.privacy_policy_view)!!.dataString)
        assertEquals("https://links.example/other-apps", click(a, R.id.other_apps_view)!!.dataString)
    }

    @Test
    fun rateFallsBackToWebWithoutStoreApp() {
        val web = ComponentName("com.browser", "com.browser.Main")
        shadowOf(ctx.packageManager).addActivityIfNotPresent(web)
        shadowOf(ctx.packageManager).addIntentFilterForActivity(web, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https")
        })
        shadowOf(ctx).checkActivities(true)
        assertEquals("https://play.google.com/store/apps/$store&hl=en_IN", click(settings(), R.id.rating_view)!!.dataString)
    }

    @Test
    fun supportSheetRowsOpenTheirLinks() {
        val a = settings()
        click(a, R.id.feedback_view)
        val v = a.supportFragmentManager.fragments.single { it is SupportDialog }.requireView()
        val ids = listOf(R.id.telegram_title, R.id.telegram_desc, R.id.telegram_iv, R.id.substack_title, R.id.substack_desc, R.id.substack_image_view)
        assertEquals(List(3) { "https://chat.example/support" } + List(3) { "https://newsletter.example" },
            ids.map { v.findViewById<View>(it)!!.performClick(); shadowOf(a).nextStartedActivity.dataString })
    }

    @Test
    fun declaredShortcutsRouteToTheirPanelsAndOthersOpenPlain() {
        val home = ctx.packageManager.getActivityInfo(ComponentName(ctx, HomeActivity::class.java), PackageManager.GET_META_DATA)
        assertEquals(R.xml.shortcuts, home.metaData.getInt("android.app.shortcuts"))
        val p = ctx.resources.getXml(R.xml.shortcuts)
        val types = mutableListOf<String>()
        fun at(n: String) = p.getAttributeValue("http://schemas.android.com/apk/res/android", n)
        while (p.next() != END_DOCUMENT) {
            if (p.eventType != START_TAG) continue
            if (p.name == "intent") assertEquals(ShortcutActivity::class.java.name, at("targetClass"))
            if (p.name == "extra") types += at("value")
        }
        assertEquals(listOf("feedback", "discount"), types)
        val on = View.VISIBLE; val off = View.GONE
        assertEquals(listOf(listOf(on, off), listOf(off, on), listOf(on, off), listOf(on, off)),
            (types + listOf(null, "other")).map { panels(shortcut(it)) })
    }

    @Test
    fun feedbackEmailOpensMailDraftElseToast() {
        val a = shortcut("feedback")
        assertEquals("mailto:feedback@support.example", click(a, R.id.email_text)!!.dataString)
        shadowOf(ctx).checkActivities(true)
        assertNull(click(a, R.id.email_text))
        assertEquals("Please write to us at feedback@support.example", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun discountRateOpensStoreListing() {
        assertEquals("market://$store", click(shortcut("discount"), R.id.rate_text)!!.dataString)
    }
}
