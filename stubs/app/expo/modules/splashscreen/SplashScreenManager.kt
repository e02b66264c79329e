// Stand-in for Expo's SplashScreenManager: there is no splash screen to show here, so it records
// the activity it was registered on.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
    var registeredActivity: Activity? = null
        private set

    fun registerOnActivity(activity: Activity) {
        registeredActivity = activity
    }
}
