// Stand-in for React Native's ReactActivityDelegate: starts the activity's JS component from the
// ReactApplication's reactHost and shows it.
package com.facebook.react

import android.app.Activity
import android.os.Bundle

open class ReactActivityDelegate(private val activity: Activity, val mainComponentName: String?) {
    open fun onCreate(savedInstanceState: Bundle?) {
        val reactHost = (activity.application as ReactApplication).reactHost
        // A null name throws here, where React Native's delegate skips loading the app.
        activity.setContentView(reactHost.createSurface(activity, checkNotNull(mainComponentName)))
    }
}
