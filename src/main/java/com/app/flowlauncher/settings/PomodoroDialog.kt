/*
 * Bottom sheet where the user picks a focus length and starts a session on the hosting
 * HomeActivity. The view is inflated in onCreateView and reattached as the dialog's content in the
 * show listener. That listener also makes the sheet's parent transparent and forces the sheet
 * fully expanded. The start button passes the selected label to startPomodoro and closes the
 * sheet.
 */
package com.app.flowlauncher.settings

import android.app.Dialog
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import com.app.flowlauncher.R
import com.app.flowlauncher.Utils.Utils
import com.app.flowlauncher.databinding.PomodoroBottomSheetBinding
import com.app.flowlauncher.homeScreen.HomeActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class PomodoroDialog : BottomSheetDialogFragment() {
    private lateinit var binding: PomodoroBottomSheetBinding

    // Intentionally left empty; the content view is set when the dialog is shown
    override fun setupDialog(dialog: Dialog, style: Int) {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = PomodoroBottomSheetBinding.inflate(inflater)
        return binding.root
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        // This listener runs only once the dialog is displayed, by which point onCreateView has
        // already assigned binding.
        dialog.setOnShowListener {
            val dialog = it as BottomSheetDialog
            dialog.setContentView(binding.root)
            (binding.root.parent as View).setBackgroundColor(resources.getColor(android.R.color.transparent))

            // design_bottom_sheet is the Material container that wraps the sheet content, and the
            // !! throws if it is not found.
            val bottomSheet =
                dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
            val behavior = BottomSheetBehavior.from(bottomSheet)
            // Peek height is set to the whole display height in pixels, so even the collapsed
            // state shows the full sheet. For example, on a 2400-pixel-tall screen the peek is
            // 2400.
            behavior.peekHeight = Resources.getSystem().displayMetrics.heightPixels
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.startButton.setOnClickListener {
            Utils.vibrate(it)
            // The duration is passed on as its label text, for example "1 hour", not as a number
            // of minutes.
            val duration = binding.spinner.selectedItem.toString()
            (activity as HomeActivity).startPomodoro(duration)
            // dismissAllowingStateLoss closes the sheet even after the host has saved its state,
            // where a plain dismiss would throw.
            dismissAllowingStateLoss()
        }

        setUpSpinner()
    }

    private fun setUpSpinner() {
        val items = arrayOf("25 mins", "45 mins", "1 hour")
        // context is null when the fragment is detached. In that case the adapter stays null and
        // the spinner shows no items.
        val adapter = context?.let { ArrayAdapter(it, R.layout.spinner_list_item, items) }
        adapter?.setDropDownViewResource(R.layout.spinner_list_item)
        binding.spinner.adapter = adapter
    }
}
