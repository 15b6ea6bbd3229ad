// Stand-in for RevenueCat Purchases (not served by the registries): the error passed to onError.
package com.revenuecat.purchases

enum class PurchasesErrorCode { PurchaseNotAllowedError, ConfigurationError }

data class PurchasesError(
    val code: PurchasesErrorCode,
    val message: String,
    val underlyingErrorMessage: String? = null
)
