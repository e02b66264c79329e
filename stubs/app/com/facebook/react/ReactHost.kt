// Stand-in for React Native's ReactHost (the JS engine can't run on the JVM): it makes its
// packages' native modules and finds one by name, as the JS side does, and shows a started
// component as a plain view tagged with the component's name.
package com.facebook.react

import android.content.Context
import android.view.View
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * A class here, where React Native's ReactHost is an interface.
 */
class ReactHost(context: Context, private val packages: List<ReactPackage>) {
    private val reactContext = ReactApplicationContext(context)
    private val nativeModules: Map<String, NativeModule> by lazy {
        packages.flatMap { it.createNativeModules(reactContext) }.associateBy { it.getName() }
    }

    fun getNativeModule(name: String): NativeModule? = nativeModules[name]

    fun createSurface(context: Context, moduleName: String): View = View(context).apply { tag = moduleName }
}
