/*
 * Lets the user choose which apps digital detox pauses; AppLauncher reads the saved list. All
 * launcher apps are loaded once in onCreate. Each tap writes the preference and calls showLists,
 * which builds both lists again from the saved set, so the screen always mirrors what is stored.
 */
package com.app.flowlauncher.digitalDetox

import android.os.Bundle

import com.app.flowlauncher.AppInfoModel
import com.app.flowlauncher.BaseActivity
import com.app.flowlauncher.SharedPreferencesHelper
import com.app.flowlauncher.allApps.AllAppsProvider
import com.app.flowlauncher.databinding.ActivityDigitalDetoxSelectAppsBinding
import com.app.flowlauncher.hideApps.HiddenAppsRecyclerAdapter

import javax.inject.Inject

class DigitalDetoxSelectAppsActivity : BaseActivity() {
    private lateinit var binding: ActivityDigitalDetoxSelectAppsBinding
    private lateinit var allApps: List<AppInfoModel>

    @Inject
    lateinit var sharedPreferencesHelper: SharedPreferencesHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDigitalDetoxSelectAppsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Not filtered by hidden apps, so hidden apps can be chosen here too.
        allApps = AllAppsProvider(packageManager, this).getApps()
        showLists()
    }

    // Each tap saves the list and rebuilds both lists
    private fun showLists() {
        // Read fresh on each rebuild; the taps below change this snapshot and save the result.
        val detoxApps = sharedPreferencesHelper.getDetoxAppsList()
        binding.detoxAppsRecycler.adapter = HiddenAppsRecyclerAdapter(
            allApps.filter { detoxApps.contains(it.activityInfoPackageName) }
        ) {
            // A tap in the paused list removes the package.
            sharedPreferencesHelper.setDetoxAppsList(detoxApps - it.activityInfoPackageName.toString())
            showLists()
        }
        binding.allAppsRecycler.adapter = HiddenAppsRecyclerAdapter(
            allApps.filter { !detoxApps.contains(it.activityInfoPackageName) }
        ) {
            // A tap in the full list adds the package; once added, it no longer appears here.
            sharedPreferencesHelper.setDetoxAppsList(detoxApps + it.activityInfoPackageName.toString())
            showLists()
        }
    }
}
