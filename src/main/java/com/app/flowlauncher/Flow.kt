/*
 * Application class that builds the Dagger component and injects itself, configures the purchases
 * SDK with its key, and creates the one IconsHandler shared through this object. Activities reach
 * the handler through getApplication. AndroidInjection asks androidInjector for their injector, so
 * the injection in onCreate must finish before any activity is created.
 */
package com.app.flowlauncher

import android.app.Application
import android.content.Context
import com.app.flowlauncher.Customization.IconsHandler
import com.app.flowlauncher.di.DaggerAppComponent
import com.revenuecat.purchases.Purchases
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasAndroidInjector
import javax.inject.Inject

class Flow : Application(), HasAndroidInjector {

    @Inject
    lateinit var androidInjector: DispatchingAndroidInjector<Any>

    var iconsHandler: IconsHandler? = null

    override fun onCreate() {
        super.onCreate()
        DaggerAppComponent.factory().create(this).inject(this)
        Purchases.configure(this, getString(R.string.revenuecat_api_key))
        iconsHandler = IconsHandler(this)
    }

    override fun androidInjector(): AndroidInjector<Any> = androidInjector

    companion object {
        /**
         * The cast holds only when the manifest names this class as the application.
         */
        fun getApplication(context: Context) = context.applicationContext as Flow
    }
}
