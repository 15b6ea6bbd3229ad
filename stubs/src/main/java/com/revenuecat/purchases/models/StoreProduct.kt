// Stand-in for RevenueCat Purchases (not served by the registries): a store product and its price.
package com.revenuecat.purchases.models

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

// periodMonths: 1 for monthly, 12 for yearly, null for a one-time (lifetime) product.
class StoreProduct(val price: Price, private val periodMonths: Int?) {

    fun formattedPricePerMonth(locale: Locale = Locale.getDefault()): String? {
        val months = periodMonths ?: return null
        val format = NumberFormat.getCurrencyInstance(locale)
        format.currency = Currency.getInstance(price.currencyCode)
        return format.format(price.amountMicros / 1_000_000.0 / months)
    }
}

class Price(val formatted: String, val amountMicros: Long, val currencyCode: String)
