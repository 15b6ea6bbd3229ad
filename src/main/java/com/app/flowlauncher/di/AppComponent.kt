/*
 * Root Dagger graph, singleton-scoped, that injects the Flow application. The Context passed to
 * Factory.create is bound into the graph, and InjectorsModule brings in the per-screen injectors.
 */
package com.app.flowlauncher.di

import android.content.Context
import com.app.flowlauncher.Flow
import dagger.BindsInstance
import dagger.Component
import dagger.android.AndroidInjector
import dagger.android.support.AndroidSupportInjectionModule
import javax.inject.Singleton

@Singleton
@Component(modules = [AndroidSupportInjectionModule::class, InjectorsModule::class])
interface AppComponent : AndroidInjector<Flow> {

    @Component.Factory
    interface Factory {
        fun create(@BindsInstance context: Context): AppComponent
    }
}
