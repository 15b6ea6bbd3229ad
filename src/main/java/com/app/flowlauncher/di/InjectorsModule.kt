/*
 * Registers a Dagger injector for each listed activity, fragment and dialog. Each
 * @ContributesAndroidInjector method generates a subcomponent of AppComponent plus a factory keyed
 * by its return type. AndroidInjection.inject or AndroidSupportInjection.inject looks that factory
 * up by the object's class. Only the return type matters; the method names are never called.
 */
package com.app.flowlauncher.di

import com.app.flowlauncher.Customization.CustomizationActivity
import com.app.flowlauncher.Customization.IconPackListingDialog
import com.app.flowlauncher.allApps.AllAppsFragment
import com.app.flowlauncher.billing.PremiumActivityV2
import com.app.flowlauncher.billing.RatingScreen
import com.app.flowlauncher.billing.TrialWorkingActivity
import com.app.flowlauncher.digitalDetox.DetoxDaysDialog
import com.app.flowlauncher.digitalDetox.DetoxPhilosophyActivity
import com.app.flowlauncher.digitalDetox.DigitalDetoxFtuxActivity
import com.app.flowlauncher.digitalDetox.DigitalDetoxHomeActivity
import com.app.flowlauncher.digitalDetox.DigitalDetoxSelectAppsActivity
import com.app.flowlauncher.favorites.FavoritesActivity
import com.app.flowlauncher.feeds.FeedsFragment
import com.app.flowlauncher.habitTracker.HabitTrackerHomeActivity
import com.app.flowlauncher.hideApps.ChoosePrivacyPasscodeActivity
import com.app.flowlauncher.hideApps.ConfirmYourPasscodeActivity
import com.app.flowlauncher.hideApps.EnterPrivacyPasscode
import com.app.flowlauncher.hideApps.HideAppsMainActivity
import com.app.flowlauncher.hideApps.SecurityQuestionActivity
import com.app.flowlauncher.homeScreen.HomeActivity
import com.app.flowlauncher.homeScreen.HomeFragment
import com.app.flowlauncher.homeScreen.HomeVerticalSlidingFragment
import com.app.flowlauncher.settings.SettingsActivity
import com.app.flowlauncher.widgets.WidgetsActivity
import dagger.Module
import dagger.android.ContributesAndroidInjector

/** Every activity and fragment that is injected: the BaseActivity and BaseFragment subclasses and the sheets that inject themselves. */
@Module
abstract class InjectorsModule {

    /**
     * Reached through BaseFragment.onAttach, so sharedPreferencesHelper is set before the drawer
     * builds its adapter.
     */
    @ContributesAndroidInjector
    abstract fun allAppsFragment(): AllAppsFragment

    /**
     * No modules are listed, so each generated subcomponent can use only what AppComponent
     * provides, such as the bound Context.
     */
    @ContributesAndroidInjector
    abstract fun choosePrivacyPasscodeActivity(): ChoosePrivacyPasscodeActivity

    @ContributesAndroidInjector
    abstract fun confirmYourPasscodeActivity(): ConfirmYourPasscodeActivity

    @ContributesAndroidInjector
    abstract fun customizationActivity(): CustomizationActivity

    @ContributesAndroidInjector
    abstract fun detoxDaysDialog(): DetoxDaysDialog

    @ContributesAndroidInjector
    abstract fun detoxPhilosophyActivity(): DetoxPhilosophyActivity

    @ContributesAndroidInjector
    abstract fun digitalDetoxFtuxActivity(): DigitalDetoxFtuxActivity

    @ContributesAndroidInjector
    abstract fun digitalDetoxHomeActivity(): DigitalDetoxHomeActivity

    @ContributesAndroidInjector
    abstract fun digitalDetoxSelectAppsActivity(): DigitalDetoxSelectAppsActivity

    @ContributesAndroidInjector
    abstract fun enterPrivacyPasscode(): EnterPrivacyPasscode

    @ContributesAndroidInjector
    abstract fun favoritesActivity(): FavoritesActivity

    @ContributesAndroidInjector
    abstract fun feedsFragment(): FeedsFragment

    @ContributesAndroidInjector
    abstract fun habitTrackerHomeActivity(): HabitTrackerHomeActivity

    @ContributesAndroidInjector
    abstract fun hideAppsMainActivity(): HideAppsMainActivity

    @ContributesAndroidInjector
    abstract fun homeActivity(): HomeActivity

    @ContributesAndroidInjector
    abstract fun homeFragment(): HomeFragment

    @ContributesAndroidInjector
    abstract fun homeVerticalSlidingFragment(): HomeVerticalSlidingFragment

    @ContributesAndroidInjector
    abstract fun iconPackListingDialog(): IconPackListingDialog

    @ContributesAndroidInjector
    abstract fun premiumActivityV2(): PremiumActivityV2

    @ContributesAndroidInjector
    abstract fun ratingScreen(): RatingScreen

    @ContributesAndroidInjector
    abstract fun securityQuestionActivity(): SecurityQuestionActivity

    @ContributesAndroidInjector
    abstract fun settingsActivity(): SettingsActivity

    @ContributesAndroidInjector
    abstract fun trialWorkingActivity(): TrialWorkingActivity

    /**
     * A new injected screen needs its own method here.
     */
    @ContributesAndroidInjector
    abstract fun widgetsActivity(): WidgetsActivity
}
