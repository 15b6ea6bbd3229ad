// Stand-in for RevenueCat Purchases (not served by the registries): no store is connected, so no
// transaction is ever made and purchaseWith passes null where one would go.
package com.revenuecat.purchases.models

class StoreTransaction private constructor()
