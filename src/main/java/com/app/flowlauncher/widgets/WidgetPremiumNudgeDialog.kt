/*
 * Shows a bottom sheet that nudges the user toward the premium screen. newInstance stores a source
 * string in the fragment arguments. onViewCreated reads that string, swaps in digital-detox
 * wording when the source asks for it, and wires the button to open PremiumActivityV2 with the
 * same source. onCreateDialog defers the sheet setup to a show listener, which places the inflated
 * view in the sheet and opens it at full height.
 */
package com.app.flowlauncher.widgets

import android.app.Dialog
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.app.flowlauncher.R
import com.app.flowlauncher.billing.PremiumActivityV2
import com.app.flowlauncher.databinding.WidgetPremiumNudgeDialogBinding
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class WidgetPremiumNudgeDialog: BottomSheetDialogFragment() {
    private lateinit var binding : WidgetPremiumNudgeDialogBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = WidgetPremiumNudgeDialogBinding.inflate(inflater)
        return binding.root
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast relies on BottomSheetDialogFragment supplying a BottomSheetDialog. The setup
        // waits for the show listener because the binding is only assigned later, in onCreateView.
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.setOnShowListener {

            val dialog = it as BottomSheetDialog
            dialog.setContentView(binding.root)

            val parent = binding.root.parent as View
            // Clearing the container's background leaves only the inflated layout's own background
            // visible.
            parent.setBackgroundColor(resources.getColor(android.R.color.transparent))

            //RIGHT AWAY OPENS FULL HEIGHT BOTTOM SHEET DIALOG
            val bottomSheet =
                dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            val behavior = BottomSheetBehavior.from(bottomSheet!!)
            // Resources.getSystem() gives the whole display's height, so the peek height covers
            // the full screen.
            behavior.peekHeight = Resources.getSystem().displayMetrics.heightPixels
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing argument or bundle falls back to "widget_nudge". Only "digital_detox" replaces
        // the copy; any other value keeps the layout's texts.
        val source = arguments?.getString("source") ?: "widget_nudge"

        if (source == "digital_detox"){
            binding.continueBtn.text ="Unlock Premium For Free Now"
            binding.doubleTabTitle.text = "Digital Detox is Premium feature"
            binding.permissionDetails.text = "Get access to Digital Detox and loads of many customisation feature right now by getting one of our premium plans.\n\nOr you can also try premium for free for 7 days. Cancel anytime"
        }

        binding.continueBtn.setOnClickListener {
            // The source is forwarded so the premium screen receives the same value. The sheet is
            // dismissed after the launch.
            startActivity(Intent(context, PremiumActivityV2::class.java).apply {
                putExtra("source",source)
            })
            dismiss()
        }
    }

    companion object {
        /**
         * Keeping the source in the arguments lets it come back when the framework recreates the
         * fragment.
         */
        fun newInstance(source: String): WidgetPremiumNudgeDialog{
            val args = Bundle()
            args.putString("source",source)
            val fragment = WidgetPremiumNudgeDialog()
            fragment.arguments = args
            return fragment
        }
    }
}
