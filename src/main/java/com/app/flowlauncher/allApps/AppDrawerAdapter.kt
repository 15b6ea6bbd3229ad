/*
 * Backs a vertical RecyclerView whose first three positions are fixed rows (a header with a
 * settings button, a search bar and a horizontal category strip), with every later position
 * showing one app from appList. appList holds entries for the fixed rows too, so a position
 * indexes the same list for every row type, and setData replaces its contents in place and
 * dispatches a DiffUtil result. App rows load icons in a coroutine that switches to the IO
 * dispatcher, and cancel any earlier load when the holder is rebound. Clicks and long-clicks go
 * back to the caller through the constructor lambdas. As the fast scroller's section indexer, it
 * returns an upper-cased first letter per app and calls triggerHaptic whenever that letter
 * changes.
 */
package com.app.flowlauncher.allApps

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.app.flowlauncher.AppInfoModel
import com.app.flowlauncher.Flow
import com.app.flowlauncher.Utils.UserHandle
import com.app.flowlauncher.Utils.Utils
import com.app.flowlauncher.databinding.AllAppsSearchBarLayoutBinding
import com.app.flowlauncher.databinding.AppNameLayoutBinding
import com.app.flowlauncher.databinding.CategoriesRecyclerLayoutBinding
import com.app.flowlauncher.databinding.HeaderTextLayoutBinding
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.l4digital.fastscroll.FastScroller

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The MutableList given as appList is the same object that setData clears and refills, so the
 * caller sees those changes too; hideAppIcons and categories are read at each bind, so new values
 * only show on rows bound after the change.
 */
class AppDrawerAdapter(
    var appList: MutableList<AllAppsSealedModel>,
    var categories: List<AppCategoryModel>,
    var hideAppIcons: Boolean,
    private val appClickListener: (appInfo: AppInfoModel) -> Unit, private val appLongClickListener: (String, String) -> Unit,
    private val redirectToSettings: () -> Unit,
    private val onSearchClick: () -> Unit,
    private val onCategoriesClicked: (AppCategoryModel) -> Unit,
    private val triggerHaptic: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), FastScroller.SectionIndexer {

    /**
     * Set by CategoriesViewHolder.bind, which builds a new adapter each time, so this always
     * points at the strip adapter from the latest bind.
     */
    private var categoriesAdapter: CategoriesAppsAdapter? = null

    /**
     * Stores the list for the next bind of the categories row. Until that row has been bound,
     * categoriesAdapter is null and only the stored list changes.
     */
    fun updateCategoriesData(newList: List<AppCategoryModel>) {
        categories = newList
        categoriesAdapter?.setData(newList)
    }


    /**
     * Holder for app rows, used for every position from 3 on.
     */
    inner class ViewHolder(val binding: AppNameLayoutBinding) :
        RecyclerView.ViewHolder(binding.root) {
        /**
         * Load started by the last bind; kept so a rebind of this recycled holder can cancel it
         * before an older icon lands on a different app.
         */
        private var iconJob: Job? = null
        fun bind(position: Int) {
            // If this position holds something other than an AppInfoModel, the cast below throws;
            // the catch hides the row and logs the stack trace instead of crashing.
            try {
                val packageManager = binding.root.context.applicationContext.packageManager
                // Runs first so the icon and no-image view sets are shown or hidden before the
                // matching set is picked below.
                toggleIconLayoutVisibility(hideAppIcons)
                val appInfo = appList[position] as AllAppsSealedModel.AppInfoModel
                val packageName = appInfo.activityInfoPackageName
                val appName = appInfo.labelName
                val usageTime = appInfo.usageTime.orEmpty()
                val listItemTag = appInfo.listTag.orEmpty()

                // Each pair picks the visible variant, so the text, usage time and listeners below
                // always attach to the views the user can see.
                val appNameTextView = if (hideAppIcons) binding.noImageAppNameTextView else binding.appNameTextView
                val dotIcon = if (hideAppIcons) binding.noImageDotIcon else binding.dotIcon
                val usageTimeText = if (hideAppIcons) binding.noImageUsageTimeText else binding.usageTimeText
                appNameTextView.text = appName

                val appClickView = if (hideAppIcons) binding.noImageAppClickView else binding.appClickView
                // A blank value such as "  " also hides the usage text and dot, overriding the
                // VISIBLE set by toggleIconLayoutVisibility.
                if (usageTime.isEmpty() || usageTime.isBlank()) {
                    usageTimeText.visibility = View.GONE
                    dotIcon.visibility = View.GONE
                } else {
                    usageTimeText.visibility = View.VISIBLE
                    dotIcon.visibility = View.VISIBLE
                    usageTimeText.text = usageTime
                }

                // With icons hidden, the icon view is GONE and the lookup is skipped. A load still
                // running for the app this row showed before is cancelled.
                iconJob?.cancel()
                if (!hideAppIcons) {
                    // Starts on the main thread, does the lookup on IO inside
                    // loadImageInBackground, then sets the drawable back on main; a null result
                    // clears the image view.
                    iconJob = CoroutineScope(Dispatchers.Main).launch {
                        val icon = loadImageInBackground(packageName, binding.root.context, appInfo, packageManager)
                        binding.appIcon.setImageDrawable(icon)
                    }
                }

                // The list tag shows only when it is non-empty and selectedItem is 0; an empty tag
                // hides it.
                binding.appNameTag.visibility =
                    if (listItemTag != "" && selectedItem == 0) View.VISIBLE else View.GONE
                binding.appNameTag.text = listItemTag

                // All three click targets build the same AppInfoModel; a null userHandle becomes a
                // default UserHandle() and a null name becomes "".
                appNameTextView.setOnClickListener {
                    appClickListener(
                        AppInfoModel(
                            appInfo.activityInfoPackageName,
                            appInfo.applicationInfoPackageName,
                            appInfo.labelName,
                            appInfo.usageTime,
                            appInfo.usageTimeInMS,
                            appInfo.category,
                            appInfo.listTag,
                            appInfo.userHandle ?: UserHandle(),
                            appInfo.name ?: ""
                        )
                    )
                }

                appClickView.setOnClickListener {
                    appClickListener(
                        AppInfoModel(
                            appInfo.activityInfoPackageName,
                            appInfo.applicationInfoPackageName,
                            appInfo.labelName,
                            appInfo.usageTime,
                            appInfo.usageTimeInMS,
                            appInfo.category,
                            appInfo.listTag,
                            appInfo.userHandle ?: UserHandle(),
                            appInfo.name ?: ""
                        )
                    )
                }
                // Returning true consumes the long press, so the click listener does not also
                // fire; a null label or package reaches the callback as the text "null".
                appClickView.setOnLongClickListener {
                    appLongClickListener(appName.toString(), packageName.toString())
                    true
                }
                appNameTextView.setOnLongClickListener {
                    appLongClickListener(appName.toString(), packageName.toString())
                    true
                }


                // Set even when icons are hidden; a GONE view gets no touches, so this listener
                // only fires in icon mode.
                binding.appIcon.setOnClickListener {
                    appClickListener(
                        AppInfoModel(
                            appInfo.activityInfoPackageName,
                            appInfo.applicationInfoPackageName,
                            appInfo.labelName,
                            appInfo.usageTime,
                            appInfo.usageTimeInMS,
                            appInfo.category,
                            appInfo.listTag,
                            appInfo.userHandle ?: UserHandle(),
                            appInfo.name ?: ""
                        )
                    )
                }

                binding.appIcon.setOnLongClickListener {
                    appLongClickListener(appName.toString(), packageName.toString())
                    true
                }

                // Needed because a recycled holder may still be GONE from an earlier failed bind.
                binding.root.visibility = View.VISIBLE
            } catch (e: Exception) {
                binding.root.visibility = View.GONE
                FirebaseCrashlytics.getInstance().log(
                    e.stackTraceToString()
                )
            }
        }

        /**
         * Puts the two view sets in opposite states: icon mode shows the icon layout and hides
         * every noImage view, and the other mode does the reverse.
         */
        private fun toggleIconLayoutVisibility(hideAppIcons: Boolean) {
            binding.appIcon.visibility = if (hideAppIcons) View.GONE else View.VISIBLE
            binding.usageTimeText.visibility = if (hideAppIcons) View.GONE else View.VISIBLE
            binding.dotIcon.visibility = if (hideAppIcons) View.GONE else View.VISIBLE
            binding.appClickView.visibility = if (hideAppIcons) View.GONE else View.VISIBLE
            binding.appNameTextView.visibility = if (hideAppIcons) View.GONE else View.VISIBLE
            binding.noImageUsageTimeText.visibility = if (hideAppIcons) View.VISIBLE else View.GONE
            binding.noImageDotIcon.visibility = if (hideAppIcons) View.VISIBLE else View.GONE
            binding.noImageAppNameTextView.visibility = if (hideAppIcons) View.VISIBLE else View.GONE
            binding.noImageAppClickView.visibility = if (hideAppIcons) View.VISIBLE else View.GONE
            // Tag padding in dp before conversion: icon mode gives 18 top and 0 bottom, no-icon
            // mode gives 15 and 15.
            val topPadding = if (hideAppIcons) 15 else 18
            val bottomPadding = if (!hideAppIcons) 0 else 15
            binding.appNameTag.setPadding(
                0,
                Utils.dpToPx(topPadding, binding.root.context),
                0,
                Utils.dpToPx(bottomPadding, binding.root.context)
            )
        }
    }

    inner class SearchBarViewHolder(private val binding: AllAppsSearchBarLayoutBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind() {
            // Not focusable, so a tap does not start editing here; it only triggers onSearchClick.
            binding.searchBar.isFocusable = false
            binding.searchBar.isClickable = true
            binding.searchBar.setOnClickListener {
                onSearchClick()
            }
        }
    }

    inner class HeaderViewHolder(private val binding: HeaderTextLayoutBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind() {
            binding.header.text = "Apps"
            binding.settingsIv.setOnClickListener {
                redirectToSettings()
            }
        }
    }

    inner class CategoriesViewHolder(private val binding: CategoriesRecyclerLayoutBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind() {
            val linearLayoutManager = LinearLayoutManager(
                binding.root.context,
                LinearLayoutManager.HORIZONTAL,
                false
            )
            // Built from a copy of categories, so later changes to the stored list only reach the
            // strip through updateCategoriesData or the next bind.
            categoriesAdapter = CategoriesAppsAdapter(categories.toMutableList(), onCategoriesClicked)
            binding.categoryRecyclerView.adapter = categoriesAdapter
            binding.categoryRecyclerView.layoutManager = linearLayoutManager
            // Scrolls the strip to selectedItem so the chosen category is in view after each
            // rebind.
            linearLayoutManager.scrollToPosition(selectedItem)
        }
    }

    /**
     * Codes come from getItemViewType: 0 header, 1 search bar, 2 categories, and any other code an
     * app row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> {
                val binding =
                    HeaderTextLayoutBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                HeaderViewHolder(binding)
            }

            1 -> {
                val binding = AllAppsSearchBarLayoutBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                SearchBarViewHolder(binding)
            }

            2 -> {
                val binding = CategoriesRecyclerLayoutBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                CategoriesViewHolder(binding)
            }

            else -> {
                val binding = AppNameLayoutBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                ViewHolder(binding)
            }

        }
    }

    /**
     * Only app rows need the position, because only they read appList.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> {
                holder.bind()
            }

            is SearchBarViewHolder -> {
                holder.bind()
            }

            is CategoriesViewHolder -> {
                holder.bind()
            }

            is ViewHolder -> {
                holder.bind(position)
            }
        }
    }

    /**
     * Includes the three fixed rows, whose entries also sit at positions 0 to 2 of appList.
     */
    override fun getItemCount() = appList.size

    fun setData(newList: List<AllAppsSealedModel>) {
        // Calculated events are dispatched synchronously to adapter
        val diffCallback = AllAppsDiffCallback(appList.toList(), newList.toList())
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        appList.clear()
        appList.addAll(newList)
        diffResult.dispatchUpdatesTo(this)
    }

    /**
     * Returns null when packageName is null or the package cannot be found; any other exception
     * passes up to the launching coroutine.
     */
    suspend fun loadImageInBackground(
        packageName: String?,
        context: Context?,
        appInfo: AllAppsSealedModel.AppInfoModel?,
        packageManager: PackageManager?
    ): Drawable? {

        return withContext(Dispatchers.IO) {

            // Icon lookup runs off the main thread. Prefer the icon pack's icon, fall back to the
            // package's default icon
            try {
                packageName?.let {
                    // If context is null or the icon pack returns no drawable, getApplicationIcon
                    // is used; a null appInfo name builds the ComponentName with the class name
                    // "null".
                    context?.let { c -> Flow.getApplication(c).iconsHandler }?.getDrawableIconForPackage(
                        it, appInfo?.userHandle ?: UserHandle(), ComponentName(it, appInfo?.name.toString())
                    ) ?: packageManager?.getApplicationIcon(it)
                }
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }

        }
    }

    /**
     * Last letter returned by getSectionText, so the haptic fires once per new letter. Scrolling
     * over Alarm, Amazon, Books fires at Alarm (it differs from ""), not at Amazon, and again at
     * Books.
     */
    private var lastScrolledTag = ""
    override fun getSectionText(position: Int): String {
        // Returned for the fixed rows and for any position that throws.
        var sectionName = "#"
        try {
            if (appList[position] is AllAppsSealedModel.AppInfoModel) {
                val listItem = appList[position]
                // An empty label makes substring(0,1) throw, which is recorded below and gives
                // "#"; an out-of-range position is handled the same way.
                val tag = (listItem as AllAppsSealedModel.AppInfoModel).labelName?.substring(0,1).toString().uppercase(Locale.getDefault())
                if(lastScrolledTag != tag) {
                    triggerHaptic()
                    lastScrolledTag = tag
                }
                sectionName = tag
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return sectionName
    }

    /**
     * The mapping depends only on position, so the first three entries of appList must be the
     * fixed rows for the casts in the app holder to succeed.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> 0
            1 -> 1
            2 -> 2
            else -> 3
        }
    }
}
