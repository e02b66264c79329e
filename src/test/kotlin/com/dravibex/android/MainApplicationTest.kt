/*
 * Robolectric checks of the app's start-up and main screen, read through the stub React Native and
 * Expo objects, which record what they were handed. The first test reads what creating the
 * application left in them, forwards a configuration change and finds the widget module by its JS
 * name. The others launch MainActivity and check what it restores, registers and shows, and how
 * Back behaves on API 30 and on newer levels.
 */
package com.dravibex.android

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import com.dravibex.android.widget.EncoreWidgetModule
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {

    @Test
    fun appStartLoadsReactNativeAndExposesTheWidgetModule() {
        // Robolectric has already created the application and run its onCreate, so the records
        // checked next come from that start.
        val app = RuntimeEnvironment.getApplication() as MainApplication
        assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
        assertTrue(ReactNativeApplicationEntryPoint.isLoaded)
        assertSame(app, ApplicationLifecycleDispatcher.createdApplication)

        val config = Configuration(app.resources.configuration)
        app.onConfigurationChanged(config)
        // assertSame: the dispatcher must receive this very object, not an equal copy.
        assertSame(config, ApplicationLifecycleDispatcher.lastConfiguration)

        // The stub ReactHost finds modules by getName, so this also fixes the module's name; a
        // missing module fails the is check.
        assertTrue(app.reactHost.getNativeModule("EncoreWidget") is EncoreWidgetModule)
    }

    @Test
    fun launcherOpensMainActivityWithTheMainComponent() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        // State saved with a fragment in it, which the activity must not restore.
        val before = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        @Suppress("DEPRECATION")
        before.get().fragmentManager.beginTransaction().add(android.app.Fragment(), "saved").commitNow()
        val saved = Bundle().also { before.saveInstanceState(it) }

        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).create(saved).get()
        @Suppress("DEPRECATION")
        assertNull(activity.fragmentManager.findFragmentByTag("saved"))
        assertSame(activity, SplashScreenManager.registeredActivity)
        val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!
        // The stub host's surface is a View tagged with the component name, so the tag shows which
        // component the activity started.
        assertEquals("main", content.getChildAt(0).tag)
    }

    @Test
    fun backFinishesTheActivityOnNewerApis() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backMovesTheTaskToTheBackOnApi30() {
        // Set before the activity is built, so everything in it that reads SDK_INT sees 30.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }
}
