/*
 * Shows a bottom sheet listing the installed icon packs, plus a fixed "Default" entry, and lets
 * the user pick one or open a Play Store search for more. onAttach injects sharedPreferencesHelper
 * before any view code reads it. onCreateView inflates the binding, and the dialog's show listener
 * later attaches that same root to the sheet. onViewCreated builds the pack list from the
 * application's iconsHandler and hands it to IconPackAdapter with two callbacks. Picking a pack
 * saves it, moves the adapter's highlight and rebuilds the app icon cache, in that order.
 */
package com.app.flowlauncher.Customization

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.app.flowlauncher.Flow
import com.app.flowlauncher.R
import com.app.flowlauncher.SharedPreferencesHelper
import com.app.flowlauncher.allApps.AllAppsProvider
import com.app.flowlauncher.databinding.IconPackListingDialogBinding
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject

class IconPackListingDialog : BottomSheetDialogFragment() {

    @Inject
    lateinit var sharedPreferencesHelper: SharedPreferencesHelper
    /**
     * Stays null until the dialog's show listener runs.
     */
    private var bottomSheetBehavior: BottomSheetBehavior<*>? = null

    private lateinit var adapter: IconPackAdapter
    private lateinit var binding: IconPackListingDialogBinding

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = IconPackListingDialogBinding.inflate(inflater)
        return binding.root
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Injecting here fills sharedPreferencesHelper before onViewCreated reads
        // selectedIconPack.
        AndroidSupportInjection.inject(this)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.setOnShowListener { shownDialog: DialogInterface ->
            val bottomSheetDialog = shownDialog as BottomSheetDialog
            // The binding is already inflated by onCreateView when the dialog is shown, so its
            // root can be placed as the sheet content here.
            bottomSheetDialog.setContentView(binding.root)
            val parent = binding.root.parent as View
            // Clears the container's own background so only the inflated layout's background
            // shows.
            parent.setBackgroundColor(resources.getColor(android.R.color.transparent))
            val bottomSheet = bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet!!)

        }
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val iconsPacks =
            Flow.getApplication(requireContext()).iconsHandler?.iconsPacks
        val defaultDrawable = ContextCompat.getDrawable(
            requireContext(),
            R.drawable.prohibit
        )!!
        // The default entry, with package name "default", is always first, even when iconsHandler
        // or its pack list is null.
        val installedIconPacks = mutableListOf<IconPackModel>(
            IconPackModel("Default (No Icon Pack)", "default", defaultDrawable)
        )
        val iconsHandler = Flow.getApplication(requireContext()).iconsHandler
        // Each entry destructures into package name and display name. Packs whose preview icon
        // comes back null are left out of the list.
        iconsPacks?.forEach { (packageName, name) ->
            val icon = iconsHandler?.getIconWithAShape(packageName, 1)

            if (icon != null) {
                installedIconPacks.add(
                    IconPackModel(name, packageName, icon)
                )
            }
        }

        adapter = IconPackAdapter(installedIconPacks,
            sharedPreferencesHelper.selectedIconPack,
            {
                // Saves the choice first, then syncs and redraws the adapter, then rebuilds the
                // icons cache so app icons use the newly saved pack.
                sharedPreferencesHelper.selectedIconPack = it
                adapter.setSelectedPackPackageName(sharedPreferencesHelper.selectedIconPack)
                adapter.notifyDataSetChanged()
                AllAppsProvider(requireContext().packageManager, requireContext())
                    .refreshIconsCache()
            },
            {
                // The second callback opens the store search instead of choosing a pack.
                redirectToPlayStore()
            })
        binding.iconPackRecycler.adapter = adapter

    }

    private fun redirectToPlayStore() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://play.google.com/store/search?q=Icon Pack&c=apps")
        // Required because the intent may be started without an activity task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

}
