/*
 * Shows the favourite apps and a focus line on the home page, and refreshes both on every resume.
 * Favourites are the stored package list matched against installed apps. The focus line reads the
 * stored Pomodoro status, and tapping it opens either a stop sheet or a start dialog. One gesture
 * listener sees touches on both the root and the app list, so swipes work anywhere. The binding
 * exists only between onCreateView and onDestroyView.
 */
package com.app.flowlauncher.homeScreen

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.app.flowlauncher.SharedPreferencesHelper
import com.app.flowlauncher.allApps.AllAppsProvider
import com.app.flowlauncher.allApps.AppLauncher
import com.app.flowlauncher.allApps.AppOptionsDialog
import com.app.flowlauncher.allApps.BaseFragment
import com.app.flowlauncher.databinding.FragmentHomeBinding
import com.app.flowlauncher.settings.PomodoroDialog
import com.app.flowlauncher.settings.PomodoroStopBottomSheet
import com.google.firebase.crashlytics.FirebaseCrashlytics
import javax.inject.Inject

/**
 * The home page: the focus line and the favourite apps.
 */
class HomeFragment : BaseFragment() {

    @Inject
    lateinit var sharedPreferencesHelper: SharedPreferencesHelper
    private var _binding: FragmentHomeBinding? = null
    /**
     * Throws outside the view's lifetime; updateFocusLine reads _binding directly to avoid this.
     */
    private val binding get() = _binding!!
    private lateinit var adapter: HomeScreenAppsAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts empty and is filled by refreshApps in onResume. Changes made in the options
        // dialog reload the list.
        adapter = HomeScreenAppsAdapter(
            mutableListOf(),
            sharedPreferencesHelper.getHideAppIcons(),
            { AppLauncher.launch(requireContext(), it) },
            { label, packageName ->
                AppOptionsDialog.show(requireContext(), label, packageName) { refreshApps() }
            })
        binding.homeAppsRecycler.adapter = adapter

        binding.focusText.setOnClickListener {
            // Any value other than POMODORO_STOPPED counts as running, including an unknown one.
            if (sharedPreferencesHelper.getPomodoroStatus() != "POMODORO_STOPPED") {
                PomodoroStopBottomSheet().show(childFragmentManager, "")
            } else {
                PomodoroDialog().show(childFragmentManager, "")
            }
        }

        // Only displayNotification is overridden; ViewGestureListener decides which gesture calls
        // it.
        val gestureListener = object : ViewGestureListener(context, binding.root) {
            override fun displayNotification() {
                expandStatusBar()
            }
        }
        binding.root.setOnTouchListener(gestureListener)
        // The rows take their own touches, so the list shows each event to the same listener too
        // and never keeps it: taps and long presses still reach the rows.
        binding.homeAppsRecycler.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                gestureListener.onTouch(rv, e)
                return false
            }
        })
    }

    override fun onResume() {
        super.onResume()
        refreshApps()
        updateFocusLine()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    fun updateFocusLine() {
        // Can be called by the activity's receiver after onDestroyView; without a view it does
        // nothing.
        val binding = _binding ?: return
        binding.focusText.text =
            if (sharedPreferencesHelper.getPomodoroStatus() != "POMODORO_STOPPED") "Focus mode on" else "Focus"
    }

    private fun refreshApps() {
        // Favourites keep their stored order, and a package that is no longer installed is
        // dropped. For example, stored [a, x, b] with x missing shows [a, b].
        val apps = AllAppsProvider(requireContext().packageManager, requireContext()).getApps()
        val favorites = sharedPreferencesHelper.getFavoriteApps()
            .mapNotNull { packageName -> apps.firstOrNull { it.activityInfoPackageName == packageName } }
        val hideAppIcons = sharedPreferencesHelper.getHideAppIcons()
        // Compared before the assignment, since after it the change could not be detected. A full
        // rebind follows setData only when the icon setting flipped.
        val iconsChanged = adapter.hideAppIcons != hideAppIcons
        adapter.hideAppIcons = hideAppIcons
        adapter.setData(favorites)
        if (iconsChanged) adapter.notifyDataSetChanged()
    }

    /**
     * Pulls the notification shade down; the system may refuse, so failures are only recorded.
     */
    private fun expandStatusBar() {
        try {
            // expandNotificationsPanel is not public API, so it is called by reflection on the
            // "statusbar" service. A missing method, a null service or a denied permission all end
            // in the catch.
            val statusBarService = requireContext().getSystemService("statusbar")
            Class.forName("android.app.StatusBarManager")
                .getMethod("expandNotificationsPanel")
                .invoke(statusBarService)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
}
