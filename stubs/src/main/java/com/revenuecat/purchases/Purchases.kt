// Stand-in for RevenueCat Purchases (not served by the registries): configure/sharedInstance, offerings read
// from the resource revenuecat/offerings.json, purchases that fail as unpaid, a restore that finds nothing.
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context
import com.revenuecat.purchases.interfaces.Callback

class Purchases private constructor() {

    // The stand-in's current customer info (no entitlement unless a test granted one); BaseActivity reads it.
    var customerInfo = CustomerInfo(EntitlementInfos(emptyMap()))
        private set

    // Test hook, never called by the app: makes the entitlement active, after which purchases succeed.
    fun grantEntitlementForTesting(entitlement: String) {
        val granted = entitlement to EntitlementInfo(entitlement, isActive = true)
        customerInfo = CustomerInfo(EntitlementInfos(customerInfo.entitlements.all + granted))
    }

    companion object {
        private var configured: Purchases? = null

        @JvmStatic
        val sharedInstance: Purchases
            get() = configured ?: throw IllegalStateException("Purchases.configure has not been called")

        @JvmStatic
        fun configure(context: Context, apiKey: String): Purchases = Purchases().also { configured = it }

        // No store is connected, so payments are never possible.
        @JvmStatic
        fun canMakePayments(context: Context, features: List<BillingFeature> = listOf(), callback: Callback<Boolean>) {
            callback.onReceived(false)
        }
    }
}

enum class BillingFeature { SUBSCRIPTIONS }

class PurchaseParams(val packageToPurchase: Package) {
    class Builder(activity: Activity, private val packageToPurchase: Package) {
        fun build() = PurchaseParams(packageToPurchase)
    }
}
