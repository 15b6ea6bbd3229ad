/*
 * Shows a support bottom sheet whose content comes from a view binding, with two tappable cards
 * that each open a web link. The view is inflated in onCreateView, but it is attached to the
 * dialog only when the dialog is shown. At that point, the sheet's container is made transparent
 * and the sheet is forced fully open. Each tap becomes a view intent. If no app can handle the
 * link, the error is reported to Crashlytics.
 */
package com.app.flowlauncher.settings

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.app.flowlauncher.R
import com.app.flowlauncher.databinding.SupportDialogBinding
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.crashlytics.FirebaseCrashlytics

class SupportDialog : BottomSheetDialogFragment() {

    /**
     * Set in onCreateView. onCreateDialog runs before onCreateView, so it reads this only inside
     * the show listener.
     */
    private lateinit var binding: SupportDialogBinding
      val EXTRA_FRAGMENT_ARG_KEY = ":settings:fragment_args_key"
    val EXTRA_SHOW_FRAGMENT_ARGUMENTS = ":settings:show_fragment_args"
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = SupportDialogBinding.inflate(inflater)
        return binding.root
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).also {
            val dialog = it as BottomSheetDialog
            // Deferring this work to the show listener makes sure the binding exists and the
            // sheet's container view has been created before it is styled.
            dialog.setOnShowListener { dialog ->
                dialog as BottomSheetDialog
                dialog.setContentView(binding.root)
                ((binding.root.parent) as View).setBackgroundColor(
                    resources.getColor(
                        android.R.color.transparent
                    )
                )
                // This is the Material sheet frame. The non-null assertion throws if the dialog
                // has no such view.
                val layout = dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
                val sheetBehavior = BottomSheetBehavior.from(layout)
                // Uses the full device display height. For example, on a 2400 px tall screen the
                // peek height becomes 2400, so a collapsed sheet is not cut short.
                sheetBehavior.peekHeight = Resources.getSystem().displayMetrics.heightPixels
                sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each card has three views that share one link, so a tap on the title, description or
        // image behaves the same.
        binding.apply {
            telegramTitle.setOnClickListener {
                loadUrl("https://chat.example/support")
            }
            telegramDesc.setOnClickListener {
                loadUrl("https://chat.example/support")
            }
            telegramIv.setOnClickListener {
                loadUrl("https://chat.example/support")
            }

            substackDesc.setOnClickListener {
                loadUrl("https://newsletter.example")
            }
            substackImageView.setOnClickListener {
                loadUrl("https://newsletter.example")
            }
            substackTitle.setOnClickListener {
                loadUrl("https://newsletter.example")

            }
        }
    }

    /**
     * Opens the link in whatever app handles the URL. With none installed, the tap does nothing.
     */
    private fun loadUrl(url:String){
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // A missing handler is logged as a non-fatal report instead of crashing the app.
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
}
