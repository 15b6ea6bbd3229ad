/*
 * RecyclerView adapter that lists hidden apps, showing each app's label and an icon loaded through
 * Glide. To get the icon it first asks the application's iconsHandler; if that throws, it falls
 * back to the PackageManager's application icon, and every exception is reported to Crashlytics.
 * Tapping a row passes that row's AppInfoModel to clickListener. The dot and usage-time views of
 * the shared row layout are always hidden.
 */
package com.app.flowlauncher.hideApps

import android.content.ComponentName
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

import com.app.flowlauncher.AppInfoModel
import com.app.flowlauncher.Flow
import com.app.flowlauncher.Utils.UserHandle
import com.app.flowlauncher.Utils.Utils
import com.app.flowlauncher.databinding.AppNameLayoutBinding
import com.app.flowlauncher.homeScreen.glideCaching.CustomKey
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * appsList is a var; after reassigning it, the caller has to trigger a RecyclerView notify call so
 * the displayed rows update.
 */
class HiddenAppsRecyclerAdapter(
    var appsList: List<AppInfoModel>,
    val clickListener: (AppInfoModel) -> Unit
) : RecyclerView.Adapter<HiddenAppsRecyclerAdapter.AppsViewHolder>() {

    inner class AppsViewHolder(private val binding: AppNameLayoutBinding) :
        RecyclerView.ViewHolder(binding.root) {
        /**
         * The PackageManager is taken once, from the row's context, when the holder is created,
         * and is reused on every bind.
         */
        private val packageManager: PackageManager = binding.root.context.packageManager

        fun bind(appsModel: AppInfoModel) {
            val requestManager = Glide.with(binding.root.context)
            // The try block yields the handler's drawable. If iconsHandler is null, the safe call
            // gives null and no fallback is tried, because the fallback only runs when an
            // exception is thrown.
            val applicationIcon: Any? = try {
                val iconsHandler = Flow.getApplication(binding.root.context).iconsHandler
                iconsHandler?.getDrawableIconForPackage(
                    appsModel.activityInfoPackageName.toString(),
                    appsModel.userHandle ?: UserHandle(),
                    ComponentName(appsModel.activityInfoPackageName.toString(), appsModel.name.toString())
                )
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                // Fall back to the application's own icon
                try {
                    // The fallback looks up applicationInfoPackageName, while the handler lookup
                    // above uses activityInfoPackageName.
                    packageManager.getApplicationInfo(appsModel.applicationInfoPackageName.toString(), 0)
                        .loadIcon(packageManager)
                } catch (e2: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e2)
                }
            }

            // Both override values are 40 dp converted by Utils.dpToPx, so Glide decodes a square
            // bitmap at the icon's display size.
            requestManager.load(applicationIcon)
                .apply(
                    RequestOptions().override(
                        Utils.dpToPx(40f, binding.root.context),
                        Utils.dpToPx(40f, binding.root.context)
                    )
                )
                .signature(CustomKey(appsModel.activityInfoPackageName.toString()))
                .into(binding.appIcon)

            binding.appNameTextView.text = appsModel.labelName
            // The listener is set again on every bind, so a recycled row reports the item it
            // currently shows, not an earlier one.
            binding.root.setOnClickListener {
                clickListener(appsModel)
            }
            // This list reuses the home-screen row layout but has no dot or usage time to show, so
            // both views are hidden on every bind.
            binding.dotIcon.visibility = View.GONE
            binding.usageTimeText.visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppsViewHolder {
        val binding = AppNameLayoutBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return AppsViewHolder(binding)
    }

    override fun onBindViewHolder(holder: AppsViewHolder, position: Int) {
        holder.bind(appsList[position])
    }

    /**
     * The count reads appsList each time, so it follows whatever list is currently assigned.
     */
    override fun getItemCount(): Int = appsList.size
}
