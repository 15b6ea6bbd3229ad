/*
 * One purchasable plan row; planId is reported when tapped.
 */
package com.app.flowlauncher.billing

data class PlanModel(
    val planId: String,
    val planTitle: String,
    val planDesc: String,
    val originalPrice: String,
    val discountedPrice: String,
    val planTag: String
)
