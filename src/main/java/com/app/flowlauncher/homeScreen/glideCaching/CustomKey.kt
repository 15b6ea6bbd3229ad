/*
 * Glide cache key that identifies an image by package name alone, so equal names share one memory
 * and disk cache entry.
 */
package com.app.flowlauncher.homeScreen.glideCaching

import com.bumptech.glide.load.Key
import java.security.MessageDigest

class CustomKey(val packageName: String) : Key {
    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(packageName.toByteArray(Key.CHARSET))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact class, so a subclass instance never equals a CustomKey even when the
        // package names match.
        if (javaClass != other?.javaClass) return false
        other as CustomKey
        if (packageName != other.packageName) return false
        return true
    }

    override fun hashCode(): Int {
        return packageName.hashCode()
    }
}
