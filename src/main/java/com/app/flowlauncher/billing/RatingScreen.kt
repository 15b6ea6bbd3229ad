/*
 * Shows the screen that asks the user to rate the app after purchase. On creation it logs a shown
 * event, starts the in-app review flow and tints both system bars light. The rate-us button logs a
 * click and opens the app's store listing, trying the market scheme first and the web listing URL
 * second.
 */
package com.app.flowlauncher.billing

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.app.flowlauncher.BaseActivity
import com.app.flowlauncher.databinding.PremiumCongratsLayoutBinding
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.launch
import org.json.JSONObject

class RatingScreen : BaseActivity() {
    private lateinit var binding: PremiumCongratsLayoutBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = PremiumCongratsLayoutBinding.inflate(layoutInflater)
        setContentView(binding.root)

        mixpanel.track("Ratings Screen Shown")
        // The review request is asynchronous, so onCreate carries on without waiting for it.
        lifecycleScope.launch { showFeedbackDialog() }
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.statusBarColor = Color.parseColor("#F9F9F9")
        window.navigationBarColor = Color.parseColor("#F9F9F9")

        binding.rateUs.setOnClickListener {
            mixpanel.track("Rate us clicked", JSONObject().apply {
                put("source", "purchase")
            })

            val uri: Uri = Uri.parse("market://details?id=" + this.packageName)
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            // NO_HISTORY keeps the store page out of the back stack, and MULTIPLE_TASK with
            // NEW_DOCUMENT opens it as a separate task.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
            try {
                startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                // Runs when no installed app handles the market scheme, so the listing opens in a
                // browser instead.
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + this.packageName + "&hl=en_IN")
                    )
                )
            }
        }
    }

    private fun showFeedbackDialog() {
        try {
            val manager = ReviewManagerFactory.create(this)

            // A failed request is skipped without notice, and the empty listener ignores the
            // launch outcome because the review API does not report whether a dialog was shown.
            manager.requestReviewFlow().addOnCompleteListener { request ->
                if (request.isSuccessful) {
                    manager.launchReviewFlow(this, request.result).addOnCompleteListener { }
                }
            }
        } catch (e: Exception) {
            // Only exceptions thrown while creating the manager or registering the listener reach
            // this catch.
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
}
