/*
 * Shows one of two panels, chosen by the "shortcutType" extra of the intent that started it. Each
 * handler reveals one layout, hides the other, and attaches a click action: composing an email for
 * feedback, or opening the store listing for the discount. If the extra is missing or has any
 * other value, neither handler runs, and both layouts keep the visibility set in the layout file.
 */
package com.app.flowlauncher.settings

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.app.flowlauncher.databinding.ActivityShortcutBinding
import com.google.firebase.crashlytics.FirebaseCrashlytics

class ShortcutActivity : AppCompatActivity() {
    private lateinit var binding: ActivityShortcutBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityShortcutBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Retrieve the shortcut type from Intent extras
        val shortcutType = intent.getStringExtra("shortcutType")

        // Call the appropriate function based on the shortcut type
        if (shortcutType == "feedback") {
            handleFeedbackShortcut()
        } else if (shortcutType == "discount") {
            handleDiscountShortcut()
        }
    }

    /**
     * The email listener is attached only in this branch, so emailText does nothing when the
     * discount panel was chosen.
     */
    private fun handleFeedbackShortcut() {
        binding.feedbackLayout.visibility = View.VISIBLE
        binding.discountLayout.visibility = View.GONE
        binding.emailText.setOnClickListener {
            redirectToEmail()
        }
    }

    /**
     * Uses the same store-app-first, web-fallback sequence as the rating row on the settings
     * screen.
     */
    private fun handleDiscountShortcut() {
        binding.discountLayout.visibility = View.VISIBLE
        binding.feedbackLayout.visibility = View.GONE
        binding.rateText.setOnClickListener {
            val uri: Uri = Uri.parse("market://details?id=$packageName")
            val intentURI = Intent(Intent.ACTION_VIEW, uri)
            intentURI.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                        or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            )
            try {
                startActivity(intentURI)
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$packageName&hl=en_IN")
                    )
                )
            }
        }
    }

    /**
     * The mailto data plus ACTION_SENDTO hand the user a prefilled message addressed to the
     * support inbox.
     */
    private fun redirectToEmail() {
        // Prepare the intent
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:feedback@support.example")  // Only email apps handle this.
            putExtra(Intent.EXTRA_SUBJECT, "Flow Launcher: Feedback")  // Subject
            putExtra(Intent.EXTRA_TEXT, "Please describe your issue here.....")  // Body
        }

        // Redirect to the email client
        try {
            // The catch covers any Exception, not just ActivityNotFoundException. The user gets a
            // short toast with the address, and the exception is recorded to Crashlytics.
            startActivity(intent)
        } catch (e: Exception) {
            // In case no email client is available
            Toast.makeText(this, "Please write to us at feedback@support.example", Toast.LENGTH_SHORT).show()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

}
