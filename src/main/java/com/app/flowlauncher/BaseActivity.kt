package com.app.flowlauncher

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.revenuecat.purchases.Purchases
import dagger.android.AndroidInjection

/**
 * Injects the subclass's fields before its onCreate body runs, and gives it analytics and the
 * premium check.
 */
open class BaseActivity : AppCompatActivity() {

    lateinit var mixpanel: MixpanelAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        mixpanel = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token), false)
    }

    fun isPremiumUser(): Boolean =
        Purchases.sharedInstance.customerInfo.entitlements["premium"]?.isActive == true
}
