// Stand-in for Firebase Remote Config (not served by the registries): values are the defaults a caller set,
// nothing is fetched; an unset key reads as false.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfig private constructor() {
    private val defaults = mutableMapOf<String, Any>()

    // Applied at once (the real call returns a Task).
    fun setDefaultsAsync(defaults: Map<String, Any>) {
        this.defaults.putAll(defaults)
    }

    fun getBoolean(key: String): Boolean = defaults[key]?.toString() == "true"

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
