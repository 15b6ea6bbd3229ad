/*
 * Runs the premium paywall screen on top of RevenueCat. On open it loads the current offering.
 * From that offering's metadata and packages it fills the title, description, trial hint and the
 * plan list shown by one adapter in two recyclers. A plan tap or the first offerings load sets
 * `selectedPackage`, and the unlock button buys that package. Success opens a rating screen and
 * posts a thank-you notification. A discount countdown can be switched on through Remote Config.
 * Its remaining time and the wall-clock time of its last save persist through
 * `SharedPreferencesHelper`, so the countdown keeps going down across pauses and new launches.
 * Most user actions send a Mixpanel event tagged with the launching `source` extra.
 */
package com.app.flowlauncher.billing

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Toast
import androidx.core.app.NotificationCompat
import com.app.flowlauncher.BaseActivity
import com.app.flowlauncher.R.mipmap
import com.app.flowlauncher.SharedPreferencesHelper
import com.app.flowlauncher.databinding.ActivityPremiumV2Binding
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PackageType
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.interfaces.Callback
import com.revenuecat.purchases.purchaseWith
import com.revenuecat.purchases.restorePurchasesWith
import javax.inject.Inject
import org.json.JSONObject

class PremiumActivityV2 : BaseActivity() {

    private lateinit var binding: ActivityPremiumV2Binding
    /**
     * Written asynchronously by the first offerings load and by each plan tap. A purchase
     * attempted before either has run throws when this is read, and the catch block in the unlock
     * handler reports whether it was set.
     */
    private lateinit var selectedPackage: Package
    /**
     * Remaining discount time in milliseconds, refreshed on every timer tick and read whenever the
     * timer is restarted or saved.
     */
    private var timeLeftInMillis: Long = 0
    /**
     * Wall-clock time of the last save; 0 means nothing was saved, so no elapsed time is
     * subtracted on open.
     */
    private var timerPausedTimeMillis: Long = 0
    private val countdownInterval: Long = 1000

    @Inject
    lateinit var sharedPreferencesHelper: SharedPreferencesHelper

    private lateinit var timer: CountDownTimer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPremiumV2Binding.inflate(layoutInflater)
        setContentView(binding.root)
        val source = intent.getStringExtra("source") ?: ""
        mixpanel.track("Pricing Opened", JSONObject().apply {
            put("source" , source)
        })
        // Both values must be read before the discount block below, which adjusts the first one by
        // the time passed since the second.
        timeLeftInMillis = sharedPreferencesHelper.getDiscountTimeLeftMillis()
        timerPausedTimeMillis = sharedPreferencesHelper.getDiscountTimerPausedTimeMillis()

        // Shared with the adapter and filled only inside the asynchronous offerings callback, so
        // the adapter starts empty.
        val topPlanList = arrayListOf<PlanModel>()
        // Report whether this device can make payments.
        Purchases.canMakePayments(this, callback = object : Callback<Boolean> {
            override fun onReceived(result: Boolean) {
                mixpanel.track("Can make Payment", JSONObject().apply {
                    put("value" , result)
                })
            }

        })

        // A plan tap fetches the offerings again and sets `selectedPackage` to the package whose
        // identifier matches the tapped plan id. Errors are ignored, so the previous selection
        // stays.
        val adp = PaymentPlanAdapter(topPlanList) { planId ->
            Purchases.sharedInstance.getOfferingsWith(
                onError = { },
                onSuccess = { offerings ->
                    offerings.current?.let { offering ->
                        selectedPackage = offering.getPackage(planId)
                    }
                }
            )
        }
        // Asynchronous; the adapter and click listeners below are attached before this returns,
        // and the UI is filled when it succeeds.
        Purchases.sharedInstance.getOfferingsWith(
            onError = {
                mixpanel.track("Offerings Error" , JSONObject().apply {
                    put("error" , it.toString())
                })
                FirebaseCrashlytics.getInstance().recordException(Throwable(it.underlyingErrorMessage))

            },
            onSuccess = { offerings ->
                offerings.current?.let { offering ->

                    val showPremiumTrialDetails =
                        offering.getMetadataString("showTrialDetails", "false")

                    val packageList = offering.availablePackages
                    // The first available package is the default selection; this expects the
                    // offering to hold at least one package.
                    selectedPackage = packageList[0]
                    binding.seeHowTrialWorks.visibility =
                        if (selectedPackage.packageType == PackageType.ANNUAL && showPremiumTrialDetails == "true") {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                    binding.unlockPremiumNow.text =
                        if (selectedPackage.packageType == PackageType.ANNUAL && showPremiumTrialDetails == "true") {
                            "Unlock Premium for Free"
                        } else {
                            "Unlock Premium Now"
                        }

                    val title = offering.getMetadataString("title", "Find Your Focus and Productivity with Premium")
                    val desc = offering.getMetadataString("desc", "Unlock full customisation and upcoming productivity features")

                    binding.titleTv.text = title
                    binding.descTv.text = desc

                    // The title text is also clickable and opens the same trial explanation screen
                    // as `seeHowTrialWorks`.
                    binding.titleTv.setOnClickListener {
                        startActivity(Intent(this , TrialWorkingActivity::class.java))
                    }

                    // Expects metadata "plans" to be a list of string maps. Each map's "id" names
                    // a package in this offering, and "planTitle", "planDesc" and "planTag" give
                    // its texts. Missing id, title or desc keys become the text "null" through
                    // `toString`, while a missing tag becomes an empty string.
                    val allPlans = offering.metadata["plans"] as List<Map<String, String>>
                    for(planStrings in allPlans){
                        val productId = planStrings["id"].toString()
                        val currentPlan = offering.getPackage(productId)
                        val formattedPrice = getFormattedPrice(currentPlan)
                        val priceBreakup = getPriceBreakUp(currentPlan)
                        val planModel = PlanModel(
                            planId = productId,
                            planTitle = planStrings["planTitle"].toString(),
                            planDesc = planStrings["planDesc"].toString(),
                            originalPrice = formattedPrice,
                            discountedPrice = priceBreakup,
                            planTag = planStrings["planTag"] ?: ""
                        )
                        // Plans keep the metadata order, not the package order of the offering.
                        topPlanList.add(planModel)
                    }
                    adp.setList(topPlanList)
                    adp.notifyDataSetChanged()
                }
            }
        )
        // Both recyclers share one adapter, so they show the same plans.
        binding.plansRecycler.adapter = adp
        binding.plansRecycler2.adapter = adp



        binding.crossIv.setOnClickListener {
            finish()
        }

        binding.clickToSeeFeedbacks.setOnClickListener {
            mixpanel.track("More Feedback Clicked" , JSONObject().apply { put("source" , source) })
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/example_account")))
        }

        // The loader stays visible until a purchase callback or the catch block hides it.
        binding.unlockPremiumNow.setOnClickListener {
            mixpanel.track("Unlock Premium Clicked" , JSONObject().apply { put("source" , source) })
            binding.loaderLayout.visibility = View.VISIBLE
            try {
                Purchases.sharedInstance.purchaseWith(
                    PurchaseParams.Builder(this, selectedPackage).build(),
                    onError = { error, userCancelled ->
                        mixpanel.track("Purchase" , JSONObject().apply {
                            put("status" , "failed")
                            put("userCancelled" , userCancelled)
                            put("error" , error.toString())
                            put("source" , source)
                        })
                        binding.loaderLayout.visibility = View.GONE
                    },
                    onSuccess = { storeTransaction, customerInfo ->
                        val premiumEntitlement = customerInfo.entitlements["premium"]
                        if (premiumEntitlement?.isActive == true) {
                            Toast.makeText(this, "Congrats! You are now a premium member", Toast.LENGTH_SHORT).show()
                            mixpanel.track("Purchase" , JSONObject().apply {
                                put("status" , "success")
                                put("source" , source)
                            })
                            sendRatingNotification()

                            binding.loaderLayout.visibility = View.GONE
                            startActivity(Intent(this, RatingScreen::class.java))
                            finish()
                        }
                    }
                )
            } catch (exception: Exception) {

                // Exceptions thrown while starting the purchase land here; the collected flags
                // help tell an unselected package apart from missing Play Store or Play services.
                val selectedPkgIsNotNull = this::selectedPackage.isInitialized
                val isPlayStoreInstalled = this.packageManager.isPlayStoreInstalled()
                val isGooglePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                    this.applicationContext
                ) == ConnectionResult.SUCCESS
                mixpanel.track("Purchase" , JSONObject().apply {
                    put("status" , "Crash")
                    put("isGoogleServicesAvailable" , isGooglePlayServicesAvailable)
                    put("isPlayStoreInstalled" , isPlayStoreInstalled)
                    put("selectedPackage" , selectedPkgIsNotNull)
                    put("error" , exception.message.toString())
                    put("source" , source)
                })
                binding.loaderLayout.visibility = View.GONE
                Toast.makeText(this, "Something went wrong. Please contact the developer", Toast.LENGTH_SHORT).show()
                // Show a dialog explaining the billing issue
                BillingIssueDialog.newInstance().show(supportFragmentManager , "BillingIssueDialog")
                FirebaseCrashlytics.getInstance().recordException(exception)
            }
        }


        binding.followMeText.visibility = if(checkForFollowBtn()) View.VISIBLE else View.GONE
        binding.followMeText.setOnClickListener {
            mixpanel.track("Follow me clicked" , JSONObject().apply { put("source" , source) })
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/example_account")))
        }

        binding.faqContainer.setOnClickListener {
            mixpanel.track("FAQ clicked" , JSONObject().apply { put("source" , source) })
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://faq.example/faqs")))
        }
        binding.restorePurchase.setOnClickListener {
            restorePurchase()
            mixpanel.track("Restore Purchase cliked" , JSONObject().apply { put("source" , source) })
        }

        binding.seeHowTrialWorks.setOnClickListener {
            mixpanel.track("Trial clicked" , JSONObject().apply { put("source" , source) })
            startActivity(Intent(this, TrialWorkingActivity::class.java))
        }


        // When a save exists, the time since it is subtracted and clamped at zero. For example,
        // 100000 ms left saved 30000 ms ago gives 70000 ms; saved 200000 ms ago gives 0.
        if(checkForDiscount()) {
            if (timerPausedTimeMillis != 0L) {
                val timeElapsed = System.currentTimeMillis() - timerPausedTimeMillis
                timeLeftInMillis -= timeElapsed
                if (timeLeftInMillis < 0) {
                    timeLeftInMillis = 0
                }
            }
            startCountDown()
        } else {
            binding.paywallTimerView.root.visibility = View.GONE
        }

    }

    /**
     * Each call creates and starts a new timer from the current `timeLeftInMillis`, ticking every
     * `countdownInterval` ms. When that value is 0, `CountDownTimer` finishes at once, and
     * `onFinish` hides the timer view.
     */
    private fun startCountDown() {
        timer = object : CountDownTimer(timeLeftInMillis, countdownInterval) {

            override fun onTick(millisUntilFinished: Long) {
                timeLeftInMillis = millisUntilFinished
                updateCountDownText()
            }

            override fun onFinish() {
                binding.paywallTimerView.root.visibility = View.GONE
            }
        }.start()
    }

    /**
     * Splits the remaining whole seconds into zero-padded parts. For example, 3725000 ms is 3725
     * s, which gives hours 3725/3600 = 1, minutes (3725 % 3600)/60 = 2 and seconds 3725 % 60 = 5,
     * shown as "01", "02", "05".
     */
    private fun updateCountDownText() {
        if(timeLeftInMillis <= 0){
            binding.paywallTimerView.root.visibility = View.GONE
        } else {
            val hours = ((timeLeftInMillis / 1000)).toInt() / 3600
            val minutes = ((timeLeftInMillis / 1000) % 3600).toInt() / 60
            val seconds = ((timeLeftInMillis / 1000)).toInt() % 60

            val timeLeftFormatted = String.format("%02d:%02d:%02d", hours, minutes, seconds)
            binding.paywallTimerView.paywallTimerHr.text = String.format("%02d", hours)
            binding.paywallTimerView.paywallTimerMinute.text = String.format("%02d", minutes)
            binding.paywallTimerView.paywallTimerSec.text = String.format("%02d", seconds)
        }

    }

    /**
     * Saving before cancelling stores the last ticked value together with the pause time. That
     * pair lets a later `onCreate` subtract the time spent away.
     */
    override fun onPause() {
        super.onPause()
        if(checkForDiscount()) {
            saveTimerToPreferences()
            timer.cancel()
        }
    }

    /**
     * Restarts from the in-memory remaining time; the elapsed-time subtraction is only done in
     * `onCreate`.
     */
    override fun onResume() {
        super.onResume()
        if(checkForDiscount()) {
            startCountDown()
        }
    }

    /**
     * Stores the remaining time and the current wall-clock time as a pair; both are needed to
     * compute elapsed time later.
     */
    private fun saveTimerToPreferences() {
        sharedPreferencesHelper.setDiscountTimeLeftMillis(timeLeftInMillis)
        sharedPreferencesHelper.setDiscountTimerPausedTimeMillis(System.currentTimeMillis())
    }

    override fun onDestroy() {
        super.onDestroy()
        saveTimerToPreferences()
    }


    /**
     * Returns the Play Store package's enabled flag, or false when no such package is installed.
     */
    private fun PackageManager.isPlayStoreInstalled(): Boolean {
        return try {
            getApplicationInfo("com.android.vending", 0).enabled
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Falls back to hiding the follow link when reading Remote Config throws.
     */
    private fun checkForFollowBtn(): Boolean {
        return try {
            val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
            firebaseRemoteConfig.getBoolean("show_twitter")
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            false
        }
    }

    /**
     * Unlike the follow check, this falls back to true, so the discount timer is shown when
     * reading Remote Config throws.
     */
    private fun checkForDiscount(): Boolean {
        return try {
            val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
            firebaseRemoteConfig.getBoolean("show_discount")
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            true
        }
    }



    /**
     * Only a success callback is given. An active "premium" entitlement closes the screen;
     * otherwise the user gets a no-history message and stays on the paywall.
     */
    private fun restorePurchase() {
        binding.loaderLayout.visibility = View.VISIBLE
        Purchases.sharedInstance.restorePurchasesWith { customerInfo ->
            // Check whether the premium entitlement is now active
            val premiumEntitlement = customerInfo.entitlements["premium"]
            if (premiumEntitlement?.isActive == true) {
                Toast.makeText(this, "Congrats! You have restored your purchase", Toast.LENGTH_LONG)
                    .show()
                binding.loaderLayout.visibility = View.GONE
                finish()
            } else {
                binding.loaderLayout.visibility = View.GONE
                Toast.makeText(this,"You don't have any purchase History",Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Builds a notification whose tap opens the app's Play Store listing. Any exception while
     * building or posting it calls `onBackPressed` instead.
     */
    private fun sendRatingNotification() {
        try {
            val intent =
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.app.flowlauncher"))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // `FLAG_IMMUTABLE` is required for `PendingIntent` on Android 12 and later.
            val pendingIntent =
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)

            val bigPicture =
                BitmapFactory.decodeResource(resources, mipmap.ic_launcher)

            val defaultSoundUri =
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // The channel id here must match the one created below, or the notification is not
            // shown on Android 8 and later.
            val notificationBuilder = NotificationCompat.Builder(this, "premium_purchase_channel_id")
                .setContentTitle("🎉 Congrats on buying Flow premium version")
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText("I am Alex and I am a solo developer of this launcher. \nYour recent purchase of the premium version means a lot to me. Please take a moment to rate us 5 stars in the Play Store with a nice comment which will motivate me and bring a smile to my face 😊")
                )
                .setSmallIcon(mipmap.ic_launcher)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSound(defaultSoundUri)
                .setLargeIcon(bigPicture)

            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Creating notification channel if the device version >= OREO
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelId = "premium_purchase_channel_id"
                val channelName = "Premium Purchase Channel"
                val importance = NotificationManager.IMPORTANCE_HIGH
                val notificationChannel = NotificationChannel(channelId, channelName, importance)
                notificationManager.createNotificationChannel(notificationChannel)
            }

            // A fixed id means a later purchase notification replaces the earlier one instead of
            // adding another.
            val notificationId = 1

            notificationManager.notify(notificationId, notificationBuilder.build())
        } catch (e: Exception) {
            onBackPressed()
        }
    }

    /**
     * Only annual packages get a per-month breakdown, as "(" + the store's formatted per-month
     * price + "/month)". Every other type returns an empty string.
     */
    private fun getPriceBreakUp(packageObject: Package): String {
        when(packageObject.packageType) {
            PackageType.ANNUAL -> {
                return "(" + packageObject.product.formattedPricePerMonth() + "/month)"
            }
            else -> {
                return ""
            }
        }
    }

    /**
     * Appends a period suffix to the store-formatted price. A monthly package priced "$4.99" gives
     * "$4.99/Mo", an annual one "/Yr", and lifetime and all other types return the bare price.
     */
    private fun getFormattedPrice(packageObject: Package): String {
        when(packageObject.packageType){
            PackageType.LIFETIME -> {
                return packageObject.product.price.formatted
            }
            PackageType.MONTHLY -> {
                return packageObject.product.price.formatted + "/Mo"
            }
            PackageType.ANNUAL -> {
                return packageObject.product.price.formatted + "/Yr"
            }
            else -> {
                return packageObject.product.price.formatted
            }
        }
    }
}
