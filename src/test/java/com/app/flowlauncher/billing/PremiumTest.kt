/*
 * Robolectric tests for the paywall, the trial explainer and the rating screen. They check texts,
 * plan rows, started intents and whether premium was granted. Remote config defaults switch the
 * discount and Twitter options per test, and reset() turns both off after each test.
 * Purchases.grantEntitlementForTesting gives the premium entitlement. next() takes started intents
 * in order, so each check reads the intent of the click just before it.
 */
package com.app.flowlauncher.billing

import android.app.Activity
import android.content.*
import android.view.*
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.app.flowlauncher.*
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.revenuecat.purchases.Purchases
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Robolectric.buildActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    /**
     * A getter, so every use reads the current application; prefs likewise builds a new helper
     * each time.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = SharedPreferencesHelper(app)
    private fun next() = shadowOf(app).nextStartedActivity
    /**
     * Runs main-looper tasks that fall due within one second of simulated time.
     */
    private fun idle() = ShadowLooper.idleMainLooper(1, SECONDS)
    private fun config(k: String, on: Boolean = true) = FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf(k to on))
    private fun screen() = buildActivity(PremiumActivityV2::class.java).setup()
    private fun premium() = screen().get()
    private fun trial() = buildActivity(TrialWorkingActivity::class.java).setup().get()
    private fun Activity.v(id: Int) = requireViewById<View>(id)
    private fun Activity.text(id: Int) = (v(id) as TextView).text.toString()
    private fun Activity.clock() = listOf(R.id.paywall_timer_hr, R.id.paywall_timer_minute, R.id.paywall_timer_sec).joinToString(":") { text(it) }
    /**
     * Looks up adapter positions 0 to 2; the !! fails the test if a row is not laid out.
     */
    private fun rows(a: Activity) = (a.v(R.id.plans_recycler) as RecyclerView).let { r -> (0..2).map { r.findViewHolderForAdapterPosition(it)!!.itemView } }
    /**
     * Asserts that the next started activity is RatingScreen and takes that intent from the queue.
     */
    private fun rated() = assertEquals(RatingScreen::class.java.name, next().component!!.className)

    @After
    fun reset() = listOf("show_discount", "show_twitter").forEach { config(it, false) }

    @Test
    fun screenShowsOfferingPlansAndLinks() {
        config("show_twitter")
        val a = premium()
        assertEquals("Go Premium with Flow", a.text(R.id.title_tv))
        assertEquals("Unlock Premium for Free", a.text(R.id.unlock_premium_now))
        assertTrue("Icon packs" in a.text(R.id.desc_tv))
        val v = rows(a)
        // Each row is its title, price and tag text joined with no separator. Order is yearly,
        // monthly, lifetime, and the monthly tag text is empty.
        assertEquals(listOf("Yearly\$19.99/Yr (\$1.67/month)Best value", "Monthly\$2.99/Mo", "Lifetime\$49.99One-time"),
            v.map { r -> listOf(R.id.plan_title, R.id.plan_price, R.id.plan_tag).joinToString("") { r.requireViewById<TextView>(it).text } })
        // The first three values are tag visibility per row and the last three are selection:
        // yearly starts selected and monthly shows no tag.
        assertEquals(listOf(true, false, true, true, false, false), v.map { it.requireViewById<View>(R.id.plan_tag).isShown } + v.map { it.isSelected })
        v[2].performClick()
        idle()
        // Clicking the lifetime row leaves it as the only selected row.
        assertEquals(listOf(false, false, true), rows(a).map { it.isSelected })
        // With the discount flag off, the countdown stays hidden while the trial link and the
        // follow text show.
        assertTrue(a.v(R.id.see_how_trial_works).isShown && a.v(R.id.follow_me_text).isShown && !a.v(R.id.paywall_timer_view).isShown)
        // Each link is clicked and its intent read at once; the follow and feedback links both go
        // to the Twitter host.
        assertEquals(listOf("faq.example", "twitter.com", "twitter.com"),
            listOf(R.id.faq_container, R.id.follow_me_text, R.id.click_to_see_feedbacks).map { a.v(it).performClick(); next().data!!.host })
        a.v(R.id.see_how_trial_works).performClick()
        assertEquals(TrialWorkingActivity::class.java.name, next().component!!.className)
    }

    @Test
    fun unpaidUnlockAndEmptyRestore() {
        val a = premium()
        a.v(R.id.unlock_premium_now).performClick()
        // Without a granted purchase, unlocking neither leaves the loader showing nor makes the
        // user premium.
        assertFalse(a.v(R.id.loader_layout).isShown || a.isPremiumUser())
        a.v(R.id.restore_purchase).performClick()
        assertEquals("You don't have any purchase History", ShadowToast.getTextOfLatestToast())
        // A restore with no purchases starts no activity.
        assertNull(next())
    }

    @Test
    fun grantedPurchaseLeadsToRating() {
        // Granted before the screen opens, so the unlock finds an active entitlement.
        Purchases.sharedInstance.grantEntitlementForTesting("premium")
        val a = premium()
        a.v(R.id.unlock_premium_now).performClick()
        assertEquals("Congrats! You are now a premium member", ShadowToast.getTextOfLatestToast())
        // Exactly one notification is posted on success.
        assertEquals(1, shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).size())
        rated()
        assertTrue(a.isFinishing)
        val r = buildActivity(RatingScreen::class.java).setup().get()
        r.v(R.id.rate_us).performClick()
        // The rate button first opens the market-scheme link.
        assertEquals("market://details?id=com.app.flowlauncher", next().dataString)
        // web fallback
        val web = ComponentName("b", "b.B")
        shadowOf(app.packageManager).addActivityIfNotPresent(web)
        shadowOf(app.packageManager).addIntentFilterForActivity(web,
            IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https"); addCategory(Intent.CATEGORY_DEFAULT) })
        // checkActivities makes a start fail when no activity resolves it. The market link then
        // fails, and the rating screen must fall back to the https store page that the registered
        // browser handles.
        shadowOf(app).checkActivities(true)
        r.v(R.id.rate_us).performClick()
        assertTrue(next().dataString!!.startsWith("https://play.google.com/store/apps/details?id=com.app.flowlauncher"))
    }

    @Test
    fun countdownResumesAfterClosingClampsAndHidesAtZero() {
        config("show_discount")
        val c = screen()
        // A fresh discount starts at 23:59:59, a countdown of one day less one second.
        assertEquals("23:59:59", c.get().clock())
        c.pause().stop().destroy()
        // closed for an hour, then for a day
        prefs.setDiscountTimerPausedTimeMillis(prefs.getDiscountTimerPausedTimeMillis() - 3_600_000)
        val d = screen()
        // Only the tens digit of the seconds is fixed, leaving a few seconds for the test's own
        // run time.
        assertTrue(d.get().clock().startsWith("22:59:5"))
        d.pause()
        // Another 86,400,000 ms pushes the remaining time past zero.
        prefs.setDiscountTimerPausedTimeMillis(prefs.getDiscountTimerPausedTimeMillis() - 86_400_000)
        val e = screen()
        assertFalse(e.get().v(R.id.paywall_timer_view).isShown)
        e.pause()
        // Pausing after expiry stores 0, not a negative remainder.
        assertEquals(0L, prefs.getDiscountTimeLeftMillis())
    }

    @Test
    fun trialScreenWorks() {
        val t = trial()
        assertEquals("Unlimited free access for 7 days, then \$19.99 per year (\$1.67/month)", t.text(R.id.unlimited_free_access))
        t.v(R.id.view_other_plans).performClick()
        // Granted after the first screen's other-plans click, so only the four later screens see
        // premium.
        Purchases.sharedInstance.grantEntitlementForTesting("premium")
        val others = listOf(R.id.unlock_premium_now, R.id.unlock_premium_details, R.id.unlock_bg, R.id.cross_icon).map { id ->
            trial().also { it.v(id).performClick() }
        }
        // The next three started activities must all be RatingScreen, and every trial screen, the
        // first included, must finish.
        repeat(3) { rated() }
        assertTrue((others + t).all { it.isFinishing })
    }

    @Test
    fun noButtonGrantsPremium() {
        // Collects every view in the tree, parent first.
        fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.run { (0 until childCount).flatMap { getChildAt(it).all() } } ?: listOf())
        for (s in listOf(premium(), trial(), buildActivity(RatingScreen::class.java).setup().get())) {
            assertFalse(s.isPremiumUser())
            // Clicks each view that has a click listener and checks after every click that premium
            // is still off.
            s.window.decorView.all().filter { it.hasOnClickListeners() }.forEach { it.performClick(); assertFalse(s.isPremiumUser()) }
        }
    }
}
