/*
 * Binds the home screen's favourite apps into a RecyclerView, one row per AppInfoModel in
 * favsList. setData diffs the current list against a new one, rewrites favsList in place and
 * dispatches the changes, and onBindViewHolder then hands each position's model to
 * AppNameViewHolder.bind. Each row layout holds two parallel sets of views, one with an icon and
 * one without, and the hideAppIcons flag, read on every bind, picks which set is shown and filled.
 * Taps pass the whole model to appClickListener, while long presses pass the label and package
 * name to appLongClickListener.
 */
package com.app.flowlauncher.homeScreen

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.app.flowlauncher.AppInfoModel
import com.app.flowlauncher.Flow
import com.app.flowlauncher.Utils.UserHandle
import com.app.flowlauncher.Utils.Utils
import com.app.flowlauncher.allApps.FavsAppsDiffCallback
import com.app.flowlauncher.homeScreen.glideCaching.CustomKey
import com.app.flowlauncher.databinding.AppNameLayoutBinding
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * favsList is the caller's own list object and setData mutates it in place, so the caller's
 * reference sees the new contents too. Changing hideAppIcons does not redraw anything by itself;
 * only rows bound afterwards follow the new value.
 */
class HomeScreenAppsAdapter(
    val favsList: MutableList<AppInfoModel>,
    var hideAppIcons: Boolean,
    private val appClickListener: (AppInfoModel) -> Unit,
    private val appLongClickListener: (String, String) -> Unit
) : RecyclerView.Adapter<HomeScreenAppsAdapter.AppNameViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppNameViewHolder {
        val binding =
            AppNameLayoutBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return AppNameViewHolder(binding)
    }

    fun setData(newList: List<AppInfoModel>) {

        // The diff runs over copies taken before favsList is touched, so it compares old rows with
        // new ones; computed after the clear and addAll it would compare the new list with itself
        // and find no changes.
        val diffResult = DiffUtil.calculateDiff(
            FavsAppsDiffCallback(
                favsList.toList(),
                newList.toList()
            )
        )

        favsList.clear()
        favsList.addAll(newList)

        // Dispatch comes after the list is replaced, so the binds it triggers read the new
        // contents.
        diffResult.dispatchUpdatesTo(this)
    }

    inner class AppNameViewHolder(private val binding: AppNameLayoutBinding) :
        RecyclerView.ViewHolder(binding.root) {

        private val packageManager: PackageManager = binding.root.context.packageManager

        @SuppressLint("SetTextI18n")
        fun bind(appInfoModel: AppInfoModel) {

            // Runs first so that a recycled row, last bound under the other setting, shows the
            // right set of views before that set is filled.
            toggleIconLayoutVisibility(hideAppIcons)
            val labelName = appInfoModel.labelName.toString()
            val packageName = appInfoModel.activityInfoPackageName.toString()
            val usageTime = appInfoModel.usageTime ?: ""
            // Handlers go on both the icon and no-icon views so that whichever set is visible
            // responds, and each rebind replaces the handlers left by the row's previous model.
            binding.appNameTextView.setOnClickListener {
                appClickListener(appInfoModel)
            }
            binding.appNameTextView.setOnLongClickListener {
                appLongClickListener(labelName, packageName)
                true
            }

            binding.noImageAppNameTextView.setOnClickListener {
                appClickListener(appInfoModel)
            }
            binding.noImageAppNameTextView.setOnLongClickListener {
                appLongClickListener(labelName, packageName)
                true
            }
            binding.appIcon.setOnClickListener {
                appClickListener(appInfoModel)
            }
            binding.appIcon.setOnLongClickListener {
                appLongClickListener(labelName, packageName)
                true
            }
            // These picks decide which set receives the label, usage text and dot; the other set
            // keeps its old contents but stays hidden.
            val appNameTextView =
                if (hideAppIcons) binding.noImageAppNameTextView else binding.appNameTextView
            val dotIcon =
                if (hideAppIcons) binding.noImageDotIcon else binding.dotIcon
            val usageTimeText =
                if (hideAppIcons) binding.noImageUsageTimeText else binding.usageTimeText
            val appClickView =
                if (hideAppIcons) binding.noImageAppClickView else binding.appClickView

            appNameTextView.setOnLongClickListener {
                appLongClickListener(labelName, packageName)
                true
            }

            appClickView.setOnLongClickListener {
                appLongClickListener(labelName, packageName)
                true
            }
            appNameTextView.text = labelName
            if (!hideAppIcons) {

                // Prefer the icon pack's icon, fall back to the package's default icon
                val builder = Glide.with(binding.root.context)
                    .load(
                        try {
                            // A null iconsHandler passes null to Glide. A thrown exception is
                            // reported to Crashlytics, and the package's default icon from
                            // PackageManager is tried instead.
                            val iconsHandler =
                                Flow.getApplication(binding.root.context).iconsHandler
                            iconsHandler?.getDrawableIconForPackage(
                                packageName,
                                appInfoModel.userHandle ?: UserHandle(),
                                ComponentName(
                                    appInfoModel.activityInfoPackageName.toString(),
                                    appInfoModel.name.toString()
                                )
                            )
                        } catch (e: Exception) {
                            FirebaseCrashlytics.getInstance().recordException(e)
                            try {
                                packageManager.getApplicationIcon(packageName)
                            } catch (e: Exception) {
                            }
                        }
                    )
                val requestOptions = RequestOptions()
                val context = binding.root.context

                // The icon is requested at 40 dp square, converted to this device's pixels, with a
                // CustomKey built from the package name as the Glide signature.
                builder.apply(
                    requestOptions.override(
                        Utils.dpToPx(40f, context),
                        Utils.dpToPx(40f, context)
                    )
                )
                    .signature(CustomKey(packageName))
                    .into(binding.appIcon)

            }

            // A null usage time became an empty string above, so null, an empty string and a
            // string of only spaces all hide the text and its dot, and any other value shows both.
            if (usageTime.isEmpty() || usageTime.isBlank()) {
                usageTimeText.visibility = View.GONE
                dotIcon.visibility = View.GONE
            } else {
                usageTimeText.visibility = View.VISIBLE
                dotIcon.visibility = View.VISIBLE
                usageTimeText.text = usageTime
            }
            appClickView.setOnClickListener {
                appClickListener(appInfoModel)
            }
        }

        /**
         * The icon becomes INVISIBLE rather than GONE, so it keeps its space in the layout, while
         * the other icon-set views are removed; the no-icon views get the reverse.
         */
        private fun toggleIconLayoutVisibility(hideAppIcons: Boolean) {

            binding.appIcon.visibility = if (hideAppIcons) View.INVISIBLE else View.VISIBLE
            binding.usageTimeText.visibility = if (hideAppIcons) View.GONE else View.VISIBLE
            binding.appClickView.visibility = if (hideAppIcons) View.GONE else View.VISIBLE
            binding.dotIcon.visibility = if (hideAppIcons) View.GONE else View.VISIBLE
            binding.appNameTextView.visibility = if (hideAppIcons) View.GONE else View.VISIBLE
            binding.noImageUsageTimeText.visibility =
                if (hideAppIcons) View.VISIBLE else View.GONE
            binding.noImageDotIcon.visibility = if (hideAppIcons) View.VISIBLE else View.GONE
            binding.noImageAppNameTextView.visibility =
                if (hideAppIcons) View.VISIBLE else View.GONE
            binding.noImageAppClickView.visibility = if (hideAppIcons) View.VISIBLE else View.GONE
        }
    }

    override fun onBindViewHolder(holder: AppNameViewHolder, position: Int) {

        val app = favsList[position]
        holder.bind(app)

    }

    override fun getItemCount(): Int {
        return favsList.size
    }
}
