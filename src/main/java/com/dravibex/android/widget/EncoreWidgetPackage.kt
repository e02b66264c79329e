/*
 * Gives React Native the widget's native module: each createNativeModules call builds a new
 * EncoreWidgetModule on the context it is handed.
 */
package com.dravibex.android.widget

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Hands JS the [EncoreWidgetModule].
 */
class EncoreWidgetPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(EncoreWidgetModule(reactContext))
}
