// Stand-in for RevenueCat Purchases (not served by the registries): offerings and packages, read from the
// Java resource revenuecat/offerings.json of the stubs module.
package com.revenuecat.purchases

import com.revenuecat.purchases.models.Price
import com.revenuecat.purchases.models.StoreProduct
import org.json.JSONArray
import org.json.JSONObject

/**
 * Unlike RevenueCat's Offerings, there is no map of all offerings, only the current one.
 */
class Offerings(val current: Offering?)

class Offering(val identifier: String, val metadata: Map<String, Any>, val availablePackages: List<Package>) {
    val annual: Package?
        get() = availablePackages.firstOrNull { it.packageType == PackageType.ANNUAL }

    fun getPackage(identifier: String): Package = availablePackages.firstOrNull { it.identifier == identifier }
        ?: throw NoSuchElementException("No package $identifier in offering ${this.identifier}")

    fun getMetadataString(key: String, default: String): String = metadata[key] as? String ?: default
}

class Package(val identifier: String, val packageType: PackageType, val product: StoreProduct)

enum class PackageType { MONTHLY, ANNUAL, LIFETIME }

/**
 * Read from a bundled resource, not fetched from RevenueCat's servers.
 */
internal fun readOfferings(): Offerings {
    val stream = Purchases::class.java.getResourceAsStream("/revenuecat/offerings.json")
        ?: throw IllegalStateException("revenuecat/offerings.json is missing")
    val json = JSONObject(stream.bufferedReader().use { it.readText() })
    val currentId = json.getString("currentOfferingId")
    return Offerings(json.getJSONObject("offerings").optJSONObject(currentId)?.let { readOffering(currentId, it) })
}

private fun readOffering(identifier: String, json: JSONObject): Offering {
    val metadata = json.getJSONObject("metadata")
    val packages = json.getJSONArray("packages")
    return Offering(
        identifier,
        metadata.keys().asSequence().associateWith { plain(metadata.get(it)) },
        List(packages.length()) { i ->
            val p = packages.getJSONObject(i)
            val product = p.getJSONObject("product")
            val price = Price(product.getString("price"), product.getLong("priceMicros"), product.getString("currencyCode"))
            val months = if (product.has("periodMonths")) product.getInt("periodMonths") else null
            // PackageType here has three values, fewer than RevenueCat's, so any other type name
            // makes valueOf throw.
            Package(p.getString("identifier"), PackageType.valueOf(p.getString("packageType")), StoreProduct(price, months))
        }
    )
}

// JSON objects and arrays become Kotlin maps and lists, so metadata["plans"] is a List<Map<String, String>>.
private fun plain(value: Any): Any = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> List(value.length()) { plain(value.get(it)) }
    else -> value
}
