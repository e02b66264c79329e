/*
 * Hosts the React Native root component in one activity, wrapping the default React delegate in
 * Expo's delegate wrapper, and changes what back does on older Android releases.
 */
package com.dravibex.android

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // Registered ahead of super.onCreate, so the splash screen is in place before the base
    // activity runs its own setup.
    SplashScreenManager.registerOnActivity(this)
    // Passes null instead of the saved bundle, so nothing from earlier saved state is restored
    // when the activity is recreated.
    super.onCreate(null)
  }

  /**
   * Must match the name the JavaScript side registers for its root component.
   */
  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})
  }

  override fun invokeDefaultOnBackPressed() {
      // On API 30 and below, back on the task's root activity moves the task to the background
      // instead of finishing it; moveTaskToBack returns false when this activity is not the root.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
          if (!moveTaskToBack(false)) {
              // For non-root activities, use the default implementation to finish them.
              super.invokeDefaultOnBackPressed()
          }
          return
      }

      // Newer releases keep the default behaviour.
      super.invokeDefaultOnBackPressed()
  }
}
