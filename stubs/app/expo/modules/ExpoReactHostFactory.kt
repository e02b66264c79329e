// Stand-in for Expo's ExpoReactHostFactory.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object ExpoReactHostFactory {
    /**
     * Only hands the context and packages to ReactHost, unlike Expo's, which also sets up the JS
     * bundle and runtime.
     */
    fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
        ReactHost(context, packageList)
}
