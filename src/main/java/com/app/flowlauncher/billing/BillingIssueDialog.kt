/*
 * Tells the user a purchase could not be started, as a DialogFragment with a single OK button that
 * only closes it. The framework can recreate a DialogFragment through its no-argument constructor.
 */
package com.app.flowlauncher.billing

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class BillingIssueDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle("Billing problem")
            .setMessage("The purchase could not be started. Please check that the Google Play Store is installed and signed in, then try again.")
            .setPositiveButton("OK", null)
            .create()
    }

    companion object {
        /**
         * Takes no arguments, so no Bundle is needed to rebuild it.
         */
        fun newInstance(): BillingIssueDialog = BillingIssueDialog()
    }
}
