// Stand-in for React Native's ReactNativeApplicationEntryPoint: there is no native library to
// load on the JVM, so loading only records that it happened.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
    var isLoaded = false
        private set

    @Suppress("UNUSED_PARAMETER")
    fun loadReactNative(context: Context) {
        isLoaded = true
    }
}
