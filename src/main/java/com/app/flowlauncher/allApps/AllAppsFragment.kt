/*
 * Shows the app drawer in a RecyclerView. onViewCreated builds the adapter once, with callbacks
 * for launch, long-press options, settings, search and category taps. Each onResume calls
 * refreshApps, which reloads the packages, drops hidden ones, rebuilds the category chips and
 * calls showApps. showApps turns the current apps and selectedItem into the adapter's rows. The
 * top-level selectedItem is shared with CategoriesAppsAdapter and lives as long as the process, so
 * the chosen category outlives this fragment.
 */
package com.app.flowlauncher.allApps

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.app.flowlauncher.AppInfoModel
import com.app.flowlauncher.SharedPreferencesHelper
import com.app.flowlauncher.databinding.FragmentAllAppsBinding
import com.app.flowlauncher.settings.SettingsActivity
import java.util.Locale
import javax.inject.Inject

/**
 * Position of the selected category chip; 0 is "All".
 */
var selectedItem = 0

/**
 * The app drawer: every app that is not hidden, sorted by label, filtered by the selected category.
 */
class AllAppsFragment : BaseFragment() {

    /**
     * Set by BaseFragment.onAttach, which runs before onCreateView.
     */
    @Inject
    lateinit var sharedPreferencesHelper: SharedPreferencesHelper
    private var _binding: FragmentAllAppsBinding? = null
    /**
     * Only valid between onCreateView and onDestroyView; outside that window it throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!
    /**
     * Created in onViewCreated; refreshApps relies on onResume always coming after it.
     */
    private lateinit var adapter: AppDrawerAdapter
    /**
     * The latest refreshed and filtered list; the lambdas below read it at call time, so search
     * always sees the current apps.
     */
    private var apps = listOf<AppInfoModel>()
    /**
     * Empty until the first refresh, then always led by "All" at index 0.
     */
    private var categories = listOf<AppCategoryModel>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentAllAppsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The callbacks are positional.
        adapter = AppDrawerAdapter(
            mutableListOf(),
            categories,
            sharedPreferencesHelper.getHideAppIcons(),
            { AppLauncher.launch(requireContext(), it) },
            { label, packageName ->
                AppOptionsDialog.show(requireContext(), label, packageName) { refreshApps() }
            },
            { startActivity(Intent(requireContext(), SettingsActivity::class.java)) },
            { SearchAppsDialog(requireContext(), apps).show() },
            { category ->
                selectedItem = categories.indexOf(category)
                // Refilters the already loaded apps without querying the package manager again.
                showApps()
            },
            { binding.root.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK) }
        )
        binding.allAppsRecycler.adapter = adapter
        binding.allAppsRecycler.setSectionIndexer(adapter)
        // The list scrolls inside the vertical pager: the pager gets a drag only when it pulls down from the top.
        binding.allAppsRecycler.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            // Y of the last ACTION_DOWN, the point against which a downward drag is measured.
            private var downY = 0f
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                if (e.actionMasked == MotionEvent.ACTION_DOWN) {
                    downY = e.y
                    // Claims the gesture at first so the pager does not steal ordinary list
                    // scrolls.
                    rv.parent.requestDisallowInterceptTouchEvent(true)
                } else if (e.actionMasked == MotionEvent.ACTION_MOVE && e.y > downY && !rv.canScrollVertically(-1)) {
                    // Example: the finger goes down at y=300 and moves to y=320 while the list is
                    // at its top, so the pager may now intercept and take the pull.
                    rv.parent.requestDisallowInterceptTouchEvent(false)
                }
                return false
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on every resume, so installs, removals, hidden apps and the icon setting
        // changed on other screens show up on return.
        refreshApps()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view; clearing this drops the reference to the destroyed
        // layout.
        _binding = null
    }

    private fun refreshApps() {
        // Matched on activityInfoPackageName, so hiding a package removes all of its launcher
        // entries.
        val hiddenApps = sharedPreferencesHelper.getHiddenApps()
        apps = AllAppsProvider(requireContext().packageManager, requireContext()).getApps()
            .filter { it.activityInfoPackageName !in hiddenApps }
        // -1 is also ApplicationInfo.CATEGORY_UNDEFINED, so only real categories get a chip.
        categories = listOf(AppCategoryModel(-1, "All")) + apps.mapNotNull { it.category }
            .filter { it >= 0 }
            .distinct()
            .map { AppCategoryModel(it, ApplicationInfo.getCategoryTitle(requireContext(), it)?.toString() ?: "Other") }
            .sortedBy { it.name }
        // Example: selectedItem was 5, but only 4 chips remain after an uninstall, so it falls
        // back to 0 ("All").
        if (selectedItem !in categories.indices) selectedItem = 0
        // The categories are pushed before showApps, which reads categories and selectedItem.
        adapter.updateCategoriesData(categories)

        val hideAppIcons = sharedPreferencesHelper.getHideAppIcons()
        val iconsChanged = adapter.hideAppIcons != hideAppIcons
        adapter.hideAppIcons = hideAppIcons
        showApps()
        // Rows carry no icon flag, so flipping the setting forces a full rebind; otherwise a plain
        // refresh is enough.
        if (iconsChanged) adapter.notifyDataSetChanged()
    }

    /**
     * The three fixed rows, then the apps of the selected category. Letter tags only in "All".
     */
    private fun showApps() {
        // -1 means no filter; this also covers a selectedItem of -1.
        val categoryId = categories.getOrNull(selectedItem)?.id ?: -1
        // The tag of the previous row. Apps arrive sorted by label, so rows with the same letter
        // are adjacent: "Camera", "Chrome", "Docs" get the tags C, null, D.
        var lastTag: String? = null
        val rows = apps.filter { categoryId == -1 || it.category == categoryId }.map {
            val tag = it.labelName?.take(1)?.uppercase(Locale.getDefault())
            val listTag = if (categoryId == -1 && tag != lastTag) tag else null
            lastTag = tag
            AllAppsSealedModel.AppInfoModel(
                it.activityInfoPackageName,
                it.applicationInfoPackageName,
                it.labelName,
                it.usageTime,
                it.usageTimeInMS,
                it.category,
                listTag,
                it.userHandle,
                it.name
            )
        }
        // With the three fixed rows in front, app rows start at adapter position 3.
        adapter.setData(
            listOf(AllAppsSealedModel.Header, AllAppsSealedModel.SearchBar, AllAppsSealedModel.Categories) + rows
        )
    }
}
