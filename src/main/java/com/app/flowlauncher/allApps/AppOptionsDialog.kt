/*
 * Shows a two-item AlertDialog for one package. "Hide app" writes the preferences and then calls
 * onChanged so the caller can reload; "App info" hands off to system settings.
 */
package com.app.flowlauncher.allApps

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.app.flowlauncher.SharedPreferencesHelper

/**
 * Long-press menu of an app: hide it, or open its system details screen.
 */
object AppOptionsDialog {

    fun show(context: Context, label: String, packageName: String, onChanged: () -> Unit) {
        AlertDialog.Builder(context)
            .setTitle(label)
            .setItems(arrayOf("Hide app", "App info")) { _, which ->
                if (which == 0) {
                    val sharedPreferencesHelper = SharedPreferencesHelper(context)
                    // distinct() keeps the list free of duplicates if the same package is hidden
                    // twice.
                    sharedPreferencesHelper.setHiddenApps((sharedPreferencesHelper.getHiddenApps() + packageName).distinct())
                    // A hidden app is also dropped from favorites.
                    sharedPreferencesHelper.setFavoriteApps(sharedPreferencesHelper.getFavoriteApps() - packageName)
                    onChanged()
                } else {
                    context.startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
                    )
                }
            }
            .show()
    }
}
