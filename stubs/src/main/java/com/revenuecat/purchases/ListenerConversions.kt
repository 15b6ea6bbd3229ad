// Stand-in for RevenueCat Purchases (not served by the registries): the lambda forms of its calls.
// Callbacks run at once on the caller's thread.
package com.revenuecat.purchases

import com.revenuecat.purchases.models.StoreTransaction

fun Purchases.getOfferingsWith(
    onError: (error: PurchasesError) -> Unit = {},
    onSuccess: (offerings: Offerings) -> Unit
) {
    val offerings = try {
        readOfferings()
    } catch (e: Exception) {
        onError(PurchasesError(PurchasesErrorCode.ConfigurationError, "Offerings could not be read", e.message))
        return
    }
    onSuccess(offerings)
}

fun Purchases.purchaseWith(
    purchaseParams: PurchaseParams,
    onError: (error: PurchasesError, userCancelled: Boolean) -> Unit = { _, _ -> },
    onSuccess: (storeTransaction: StoreTransaction?, customerInfo: CustomerInfo) -> Unit
) {
    // Unlike RevenueCat, no billing flow is launched: any active entitlement means success.
    if (customerInfo.entitlements.all.values.any { it.isActive }) {
        onSuccess(null, customerInfo)
    } else {
        val error = PurchasesError(
            PurchasesErrorCode.PurchaseNotAllowedError,
            "Purchases are not available in this build",
            "No store is connected; ${purchaseParams.packageToPurchase.identifier} was not bought"
        )
        onError(error, false)
    }
}

fun Purchases.restorePurchasesWith(
    onError: (error: PurchasesError) -> Unit = {},
    onSuccess: (customerInfo: CustomerInfo) -> Unit
) {
    // Nothing is restored from a store, and onError is never called.
    onSuccess(customerInfo)
}
