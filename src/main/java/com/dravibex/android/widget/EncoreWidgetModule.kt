/*
 * Exposes a React Native module named EncoreWidget whose one bridge method broadcasts a reload
 * request to the widget provider.
 */
package com.dravibex.android.widget

import android.content.Intent
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class EncoreWidgetModule(
    reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
    /**
     * JavaScript looks this module up by this name.
     */
    override fun getName(): String = "EncoreWidget"

    /**
     * Returns nothing to JavaScript; it only sends the broadcast.
     */
    @ReactMethod
    fun reload() {
        // The intent names its component, so only DraviBexWidgetProvider receives this reload
        // broadcast.
        reactApplicationContext.sendBroadcast(
            Intent(reactApplicationContext, DraviBexWidgetProvider::class.java).apply {
                action = DraviBexWidgetProvider.ACTION_RELOAD
            },
        )
    }
}
