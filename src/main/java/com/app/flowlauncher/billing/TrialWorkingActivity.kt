/*
 * Presents the free-trial offer for the annual subscription and runs its purchase. onCreate loads
 * the current RevenueCat offering, writes the annual and per-month prices into the offer text, and
 * wires three views to unlockPremium with that package. A purchase that leaves the premium
 * entitlement active shows a toast, posts a notification linking to the app's store listing, opens
 * RatingScreen and finishes this activity. Errors from loading offerings or purchasing are only
 * recorded in Crashlytics.
 */
package com.app.flowlauncher.billing

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.core.app.NotificationCompat
import com.app.flowlauncher.BaseActivity
import com.app.flowlauncher.R
import com.app.flowlauncher.databinding.ActivityTrialWorkingBinding
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.purchaseWith

class TrialWorkingActivity : BaseActivity() {
    private lateinit var binding: ActivityTrialWorkingBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTrialWorkingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.viewOtherPlans.setOnClickListener {
            onBackPressed()
        }

        binding.crossIcon.setOnClickListener {
            finish()
        }

        // Offerings arrive asynchronously; on error only a report is recorded and no purchase
        // listeners are set, so tapping those views does nothing.
        Purchases.sharedInstance.getOfferingsWith({ error ->
            FirebaseCrashlytics.getInstance().recordException(Throwable(error.message))
        }) { offerings ->
            var annualPackage: Package?

            offerings.current?.let { current ->
                annualPackage = current.annual
                // Both values stay null when the current offering has no annual package; the
                // per-month figure is computed by the library from the annual product's price.
                val price = annualPackage?.product?.price?.formatted
                val perMonthPrice = annualPackage?.product?.formattedPricePerMonth()

                binding.unlimitedFreeAccess.text =
                    "Unlimited free access for 7 days, then $price per year ($perMonthPrice/month)"

                // The three purchase views get listeners only when an annual package exists, and
                // all three start the same purchase.
                annualPackage?.let { annual ->
                    binding.unlockPremiumNow.setOnClickListener {
                        unlockPremium(annual)
                    }

                    binding.unlockPremiumDetails.setOnClickListener {
                        unlockPremium(annual)
                    }

                    binding.unlockBg.setOnClickListener {
                        unlockPremium(annual)
                    }
                }
            }
        }
    }

    private fun unlockPremium(annualPackage: Package) {
        // The success callback alone does not grant anything here; the entitlement check below
        // decides whether the user is treated as premium.
        Purchases.sharedInstance.purchaseWith(
            PurchaseParams.Builder(this, annualPackage).build(),
            onError = { error, _ ->
                FirebaseCrashlytics.getInstance().recordException(Throwable(error.message))
            },
            onSuccess = { _, customerInfo ->
                val entitlement = customerInfo.entitlements["premium"]
                if (entitlement?.isActive == true) {
                    // Reached only when the premium entitlement is active, so a completed purchase
                    // without it leaves the screen unchanged.
                    Toast.makeText(this, "Congrats! You are now a premium member", Toast.LENGTH_SHORT).show()
                    sendRatingNotification()
                    startActivity(Intent(this, RatingScreen::class.java))
                    // Finishing after starting RatingScreen means back from the rating screen does
                    // not return to this offer.
                    finish()
                }
            },
        )
    }

    private fun sendRatingNotification() {
        try {
            // The link uses this fixed package name rather than the running app's packageName.
            val appPackageName = "com.app.flowlauncher"
            val notificationIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
            )
            // NEW_TASK is set because the notification starts the activity from outside any
            // existing task.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // FLAG_IMMUTABLE stops the wrapped intent from being filled in or altered when the
            // notification fires; request code 0 with an equal intent reuses a matching
            // PendingIntent.
            val pendingIntent = PendingIntent.getActivity(
                this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE
            )
            val largeIcon = BitmapFactory.decodeResource(
                resources,
                R.mipmap.ic_launcher
            )
            val tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val builder: NotificationCompat.Builder = NotificationCompat.Builder(
                this, "premium_purchase_channel_id"
            )
                .setContentTitle("\uD83C\uDF89 Congrats on buying Flow premium version")
                .setStyle(
                    NotificationCompat.BigTextStyle().bigText(
                        "I am Sam and I am a solo developer of this " +
                                "launcher. \nYour recent purchase of the premium version means a lot to me. Please take a" +
                                " moment to rate us 5 stars " + "in the Play Store with a nice comment which will motivate me " +
                                "and bring a smile to my face \uD83D\uDE0A"
                    )
                )
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSound(tone)
                .setLargeIcon(largeIcon)

            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            // This id must match the one passed to the builder for the notification to appear;
            // creating a channel whose id already exists does not add a second channel.
            val channel = NotificationChannel(
                "premium_purchase_channel_id",
                "Premium Purchase Channel",
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager.createNotificationChannel(channel)

            // The fixed id 1 means a repeated purchase notification replaces the earlier one
            // instead of stacking.
            notificationManager.notify(1, builder.build())
        } catch (e: Exception) {
            onBackPressed()
        }
    }
}
