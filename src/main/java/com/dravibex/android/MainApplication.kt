/*
 * Builds the app's single ReactHost from the autolinked package list plus the home-screen widget's
 * native package. It forwards application creation and configuration changes to Expo's lifecycle
 * dispatcher.
 */
package com.dravibex.android

import android.app.Application
import android.content.res.Configuration
import com.dravibex.android.widget.EncoreWidgetPackage
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  /**
   * Built lazily on first access, so the package list is assembled only when React first asks for
   * the host.
   */
  override val reactHost: ReactHost by lazy {
    // The returned list is mutable, so extra native packages can be appended before the host is
    // created.
    val packages = PackageList(this).packages
    // Android home-screen widget.
    packages.add(EncoreWidgetPackage())
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList = packages,
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Set before React Native loads, so loading runs at the stable release level.
    DefaultNewArchitectureEntryPoint.releaseLevel = ReleaseLevel.STABLE
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    // Expo's lifecycle listeners are notified only after React Native has been loaded.
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // The base class handles the change first, then Expo modules get the same configuration.
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
