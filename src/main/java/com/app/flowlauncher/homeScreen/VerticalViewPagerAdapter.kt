/*
 * Supplies the vertical pages: home at position 0 and the app drawer at every other position, up
 * to pageCount pages. A pageCount of 1 gives home only.
 */
package com.app.flowlauncher.homeScreen

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.app.flowlauncher.allApps.AllAppsFragment

/**
 * Page 0 is the home page, page 1 the app drawer.
 */
class VerticalViewPagerAdapter(activity: FragmentActivity, private val pageCount: Int) :
    FragmentStateAdapter(activity) {

    override fun getItemCount(): Int = pageCount

    override fun createFragment(position: Int): Fragment =
        if (position == 0) HomeFragment() else AllAppsFragment()
}
