/*
 * Lists the apps whose package is in the saved hidden set and, on a tap, offers to open one or
 * unhide it. Unhiding writes the smaller set back, then rebuilds the list with a fresh app query
 * and a new adapter.
 */
package com.app.flowlauncher.hideApps

import android.os.Bundle
import androidx.appcompat.app.AlertDialog

import com.app.flowlauncher.AppInfoModel
import com.app.flowlauncher.BaseActivity
import com.app.flowlauncher.SharedPreferencesHelper
import com.app.flowlauncher.allApps.AllAppsProvider
import com.app.flowlauncher.allApps.AppLauncher
import com.app.flowlauncher.databinding.ActivityHideAppsMainBinding

import javax.inject.Inject

class HideAppsMainActivity : BaseActivity() {
    private lateinit var binding: ActivityHideAppsMainBinding

    @Inject
    lateinit var sharedPreferencesHelper: SharedPreferencesHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHideAppsMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        showHiddenApps()
    }

    private fun showHiddenApps() {
        val hiddenApps = sharedPreferencesHelper.getHiddenApps()
        // Every launchable activity of a hidden package is listed.
        val apps = AllAppsProvider(packageManager, this).getApps()
            .filter { hiddenApps.contains(it.activityInfoPackageName) }
        binding.hiddenAppsRecycler.adapter = HiddenAppsRecyclerAdapter(apps) { showOptions(it) }
    }

    private fun showOptions(app: AppInfoModel) {
        AlertDialog.Builder(this)
            .setTitle(app.labelName)
            .setItems(arrayOf("Open", "Unhide")) { _, which ->
                if (which == 0) {
                    // Index 0 is "Open", following the items array; any other index unhides the
                    // app.
                    AppLauncher.launch(this, app)
                } else {
                    // Removes the whole package, so every activity of that package leaves this
                    // list together.
                    sharedPreferencesHelper.setHiddenApps(
                        sharedPreferencesHelper.getHiddenApps() - app.activityInfoPackageName.toString()
                    )
                    showHiddenApps()
                }
            }
            .show()
    }
}
