/*
 * Confirmation sheet for ending a running focus session on the hosting HomeActivity. It sets up
 * its dialog the same way as PomodoroDialog: the content is reattached in the show listener, the
 * parent is made transparent, and the sheet gets a full-screen peek and starts expanded. The "no"
 * button only closes the sheet, while the stop button calls stopPomodoro and then closes.
 */
package com.app.flowlauncher.settings

import android.app.Dialog
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.app.flowlauncher.R
import com.app.flowlauncher.databinding.PomodoroStopBottomSheetBinding
import com.app.flowlauncher.homeScreen.HomeActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class PomodoroStopBottomSheet : BottomSheetDialogFragment() {
    private lateinit var binding: PomodoroStopBottomSheetBinding

    // Intentionally left empty; the content view is set when the dialog is shown
    override fun setupDialog(dialog: Dialog, style: Int) {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = PomodoroStopBottomSheetBinding.inflate(inflater)
        return binding.root
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        // The listener reads binding, which onCreateView has set before the dialog is shown.
        dialog.setOnShowListener {
            val dialog = it as BottomSheetDialog
            dialog.setContentView(binding.root)
            (binding.root.parent as View).setBackgroundColor(resources.getColor(android.R.color.transparent))

            val bottomSheet =
                dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
            val behavior = BottomSheetBehavior.from(bottomSheet)
            // Using the full display height as the peek keeps the whole sheet visible instead of a
            // partly collapsed one.
            behavior.peekHeight = Resources.getSystem().displayMetrics.heightPixels
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.noBtn.setOnClickListener {
            dismissAllowingStateLoss()
        }

        // stopPomodoro is called before the dismiss, while the fragment still has its activity.
        // The cast throws if the host is not a HomeActivity.
        binding.stopFocusModeButton.setOnClickListener {
            (activity as HomeActivity).stopPomodoro()
            dismissAllowingStateLoss()
        }
    }
}
