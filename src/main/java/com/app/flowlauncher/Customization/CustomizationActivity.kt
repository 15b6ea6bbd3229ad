/*
 * Screen that binds its layout, mirrors the hide-icons switch and the icon shape choice into the
 * injected preferences helper, and routes taps to the icon pack dialog and other screens.
 * super.onCreate runs first because the base class's injection must fill sharedPreferencesHelper
 * before it is read here. Choosing a shape saves it, redraws the list so the check moves, and asks
 * AllAppsProvider to refresh its icon cache.
 */
package com.app.flowlauncher.Customization

import android.content.Intent
import android.os.Bundle
import com.app.flowlauncher.BaseActivity
import com.app.flowlauncher.R
import com.app.flowlauncher.SharedPreferencesHelper
import com.app.flowlauncher.allApps.AllAppsProvider
import com.app.flowlauncher.databinding.ActivityCustomizationBinding
import com.app.flowlauncher.digitalDetox.DetoxPhilosophyActivity
import com.app.flowlauncher.digitalDetox.DigitalDetoxHomeActivity
import com.app.flowlauncher.hideApps.ChoosePrivacyPasscodeActivity
import com.app.flowlauncher.hideApps.EnterPrivacyPasscode
import com.app.flowlauncher.settings.PomodoroActivity
import com.app.flowlauncher.wallpaper.WallpaperActivity
import javax.inject.Inject

/**
 * Look of the launcher (icons, wallpaper) plus entries to hidden apps, digital detox and the Pomodoro timer.
 */
class CustomizationActivity : BaseActivity() {

    @Inject
    lateinit var sharedPreferencesHelper: SharedPreferencesHelper
    private lateinit var binding: ActivityCustomizationBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCustomizationBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.hideIconsSwitch.isChecked = sharedPreferencesHelper.getHideAppIcons()
        binding.hideIconsSwitch.setOnCheckedChangeListener { _, isChecked ->
            sharedPreferencesHelper.setHideAppIcons(isChecked)
        }

        // Indexes match the shapes IconsHandler draws.
        val shapes = listOf(
            IconShapeModel("Original", R.drawable.icon_shape_original, R.drawable.icon_shape_original),
            IconShapeModel("Circle", R.drawable.icon_shape_circle, R.drawable.icon_shape_circle),
            IconShapeModel("Rounded", R.drawable.icon_shape_rounded, R.drawable.icon_shape_rounded),
            IconShapeModel("Squircle", R.drawable.icon_shape_squircle, R.drawable.icon_shape_squircle),
            IconShapeModel("Teardrop", R.drawable.icon_shape_teardrop, R.drawable.icon_shape_teardrop)
        )
        // The adapter receives the stored shape index as the current selection, and the callback
        // gets the tapped index, which is saved as is. That is why a list position must equal the
        // shape number.
        binding.iconShapeRecycler.adapter = IconShapeAdapter(shapes, sharedPreferencesHelper.getIconShape()) {
            sharedPreferencesHelper.setIconShape(it)
            binding.iconShapeRecycler.adapter?.notifyDataSetChanged()
            // A new provider is built on each tap, from this activity and its package manager.
            AllAppsProvider(packageManager, this).refreshIconsCache()
        }

        binding.iconPackTv.setOnClickListener {
            IconPackListingDialog().show(supportFragmentManager, "")
        }
        binding.wallpapersTv.setOnClickListener {
            startActivity(Intent(this, WallpaperActivity::class.java))
        }
        binding.hiddenAppsTv.setOnClickListener {
            // A stored passcode means one was set before, so the user must enter it; with none
            // stored, they choose one first.
            val next = if (sharedPreferencesHelper.getPrivacyPasscode() != null) EnterPrivacyPasscode::class.java
            else ChoosePrivacyPasscodeActivity::class.java
            startActivity(Intent(this, next))
        }
        binding.digitalDetoxTv.setOnClickListener {
            // While the detox flag is unset, the philosophy screen opens instead of the detox
            // home.
            val next = if (sharedPreferencesHelper.getDetoxFtux()) DigitalDetoxHomeActivity::class.java
            else DetoxPhilosophyActivity::class.java
            startActivity(Intent(this, next))
        }
        binding.pomodoroTv.setOnClickListener {
            startActivity(Intent(this, PomodoroActivity::class.java))
        }
    }
}
