/*
 * Hosts the launcher's two horizontal pages, opening on the home page, and passes outside events
 * to whichever fragments are attached. A FLOW_ZONE broadcast makes each HomeFragment redraw its
 * focus line. A home intent sends every HomeCallInterface page that has a view back home, then
 * snaps the pager to page 1. The receiver is registered in onCreate and must stay paired with the
 * unregister in onDestroy.
 */
package com.app.flowlauncher.homeScreen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.app.flowlauncher.BaseActivity
import com.app.flowlauncher.SharedPreferencesHelper
import com.app.flowlauncher.databinding.ActivityHomeBinding
import com.app.flowlauncher.feeds.FeedsFragment
import com.app.flowlauncher.settings.PomodoroTimerService
import javax.inject.Inject

/**
 * The launcher: page 0 is the feed, page 1 the home page with the app drawer below it.
 */
class HomeActivity : BaseActivity() {

    @Inject
    lateinit var sharedPreferencesHelper: SharedPreferencesHelper
    private lateinit var binding: ActivityHomeBinding

    /**
     * Only HomeFragment instances in the activity's own fragment manager are reached; one without
     * a view returns early in updateFocusLine.
     */
    private val flowZoneReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            supportFragmentManager.fragments.filterIsInstance<HomeFragment>()
                .forEach { it.updateFocusLine() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Page 0 is the feed and page 1 the vertical home/drawer pager. FragmentStateAdapter
        // creates these pages on demand.
        binding.homePager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = 2
            override fun createFragment(position: Int): Fragment =
                if (position == 0) FeedsFragment() else HomeVerticalSlidingFragment()
        }
        // Jumps to home without animation, so a fresh start never shows the feed first.
        binding.homePager.setCurrentItem(1, false)

        // The service's status broadcasts carry this app's package; nothing outside needs to reach it.
        val filter = IntentFilter("FLOW_ZONE")
        // The RECEIVER_NOT_EXPORTED flag exists only from API 33; older versions use the
        // two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(flowZoneReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(flowZoneReceiver, filter)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Home was pressed while the launcher was already running. Only fragments whose view
        // exists are told to redirect.
        if (intent?.hasCategory(Intent.CATEGORY_HOME) == true) {
            supportFragmentManager.fragments.filter { it is HomeCallInterface && it.view != null }
                .forEach { (it as HomeCallInterface).redirectToHome() }
            binding.homePager.currentItem = 1
        }
    }

    override fun onDestroy() {
        unregisterReceiver(flowZoneReceiver)
        super.onDestroy()
    }

    /**
     * ViewPager2 blocks only user swipes here; setCurrentItem still moves the pager.
     */
    fun enableHorizontalSwiping() {
        binding.homePager.isUserInputEnabled = true
    }

    fun disableHorizontalSwiping() {
        binding.homePager.isUserInputEnabled = false
    }

    /**
     * Stores the label before starting the foreground timer service, which gets the label and a
     * start flag.
     */
    fun startPomodoro(label: String) {
        sharedPreferencesHelper.setPomodoroTimer(label)
        val intent = Intent(this, PomodoroTimerService::class.java)
            .putExtra("TIMER", label)
            .putExtra("POMODORO_START", true)
        ContextCompat.startForegroundService(this, intent)
    }

    /**
     * Clears the stored timer before stopping the service.
     */
    fun stopPomodoro() {
        sharedPreferencesHelper.setPomodoroTimer(null)
        stopService(Intent(this, PomodoroTimerService::class.java))
    }
}
