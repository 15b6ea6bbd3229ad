/*
 * Starts an app after checking digital detox. A new SharedPreferencesHelper is made on each call,
 * so the current detox state and app list are always read. An explicit component is used when the
 * activity name is known; otherwise the package's default launch intent. Errors are reported to
 * Crashlytics rather than thrown.
 */
package com.app.flowlauncher.allApps

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.app.flowlauncher.AppInfoModel
import com.app.flowlauncher.SharedPreferencesHelper
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.Calendar

/**
 * The one way apps are launched: a detox app is refused while digital detox is active.
 */
object AppLauncher {

    fun launch(context: Context, app: AppInfoModel) {
        val sharedPreferencesHelper = SharedPreferencesHelper(context)
        val packageName = app.activityInfoPackageName.toString()
        // Both must hold: a listed app launches normally when detox is not active, and an unlisted
        // one launches during detox.
        if (sharedPreferencesHelper.getDigitalDetoxState().isActiveAt(Calendar.getInstance()) &&
            sharedPreferencesHelper.getDetoxAppsList().contains(packageName)
        ) {
            Toast.makeText(context, "${app.labelName} is paused by digital detox", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            val intent = if (app.name.isNullOrEmpty()) {
                // A package with no launch intent returns silently, with no toast.
                context.packageManager.getLaunchIntentForPackage(packageName) ?: return
            } else {
                Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(ComponentName(packageName, app.name))
            }
            // Required when the context is not an Activity, such as an application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            // Failures such as a missing activity or a denied start are recorded, not rethrown, so
            // a stale entry cannot crash the launcher.
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
}
