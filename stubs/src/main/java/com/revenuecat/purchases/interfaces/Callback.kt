// Stand-in for RevenueCat Purchases (not served by the registries): the callback of canMakePayments.
package com.revenuecat.purchases.interfaces

interface Callback<T> {
    fun onReceived(result: T)
}
