// Stand-in for Expo's ReactActivityDelegateWrapper: hands the activity's events to the wrapped
// delegate.
package expo.modules

import android.app.Activity
import android.os.Bundle
import com.facebook.react.ReactActivityDelegate

@Suppress("UNUSED_PARAMETER")
class ReactActivityDelegateWrapper(
    activity: Activity,
    isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
    /**
     * Only onCreate is forwarded; Expo's wrapper also runs its lifecycle listeners and forwards
     * the other events.
     */
    override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
}
