/*
 * Shows the launchable apps, minus hidden ones, in two lists: the saved favourites in their saved
 * order, and every other app. Each tap edits the favourites list in preferences and then rebuilds
 * both adapters from the app list loaded once in onCreate, so apps installed while the screen is
 * open do not appear.
 */
package com.app.flowlauncher.favorites

import android.os.Bundle
import com.app.flowlauncher.AppInfoModel
import com.app.flowlauncher.BaseActivity
import com.app.flowlauncher.SharedPreferencesHelper
import com.app.flowlauncher.allApps.AllAppsProvider
import com.app.flowlauncher.databinding.ActivityFavoritesBinding
import com.app.flowlauncher.hideApps.HiddenAppsRecyclerAdapter
import javax.inject.Inject

/**
 * Picks the home-screen apps: a tap on "On home screen" removes one, a tap on "All apps" adds it last.
 */
class FavoritesActivity : BaseActivity() {

    @Inject
    lateinit var sharedPreferencesHelper: SharedPreferencesHelper
    private lateinit var binding: ActivityFavoritesBinding
    private var apps = listOf<AppInfoModel>()

    private val favoritesAdapter = HiddenAppsRecyclerAdapter(emptyList()) {
        // List minus drops the first match, and a package that is not in favourites leaves the
        // list unchanged.
        saveFavorites(sharedPreferencesHelper.getFavoriteApps() - it.activityInfoPackageName.toString())
    }
    private val allAppsAdapter = HiddenAppsRecyclerAdapter(emptyList()) {
        // The app is appended at the end; an app already in favourites is never shown in this
        // list, so no duplicate is added.
        saveFavorites(sharedPreferencesHelper.getFavoriteApps() + it.activityInfoPackageName.toString())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFavoritesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val hiddenApps = sharedPreferencesHelper.getHiddenApps()
        apps = AllAppsProvider(packageManager, this).getApps()
            .filter { it.activityInfoPackageName !in hiddenApps }
        binding.favoritesRecycler.adapter = favoritesAdapter
        binding.appsRecycler.adapter = allAppsAdapter
        showLists(sharedPreferencesHelper.getFavoriteApps())
    }

    private fun saveFavorites(favorites: List<String>) {
        sharedPreferencesHelper.setFavoriteApps(favorites)
        showLists(favorites)
    }

    private fun showLists(favorites: List<String>) {
        favoritesAdapter.appsList =
            favorites.mapNotNull { packageName -> apps.firstOrNull { it.activityInfoPackageName == packageName } }
        allAppsAdapter.appsList = apps.filter { it.activityInfoPackageName !in favorites }
        favoritesAdapter.notifyDataSetChanged()
        allAppsAdapter.notifyDataSetChanged()
    }
}
