/*
 * Checks how EncoreWidgetDataStore.load turns the JSON file written by JS into
 * EncoreWidgetMapData: the defaults it fills in, and when it gives null.
 */
package com.dravibex.android.widget

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EncoreWidgetDataStoreTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun loadsTheWidgetDataWithItsDefaults() {
        writeWidgetData(app, """{"userLatitude":35.5,"userLongitude":139.5,"locations":[
          {"id":"a","name":"Cafe","latitude":35.1,"longitude":139.1,"emoji":"☕","imageUrl":"https://pins.example/a.png","activeEventCount":3},
          {"id":"b","name":"Park","latitude":35.2,"longitude":139.2,"imageUrl":null}]}""")
        // Park's missing emoji becomes 📍 and its missing activeEventCount becomes 0; its explicit
        // null imageUrl stays null.
        assertEquals(
            EncoreWidgetMapData(
                listOf(
                    EncoreWidgetLocation("a", "Cafe", 35.1, 139.1, "☕", "https://pins.example/a.png", 3),
                    EncoreWidgetLocation("b", "Park", 35.2, 139.2, "📍", null, 0),
                ),
                35.5,
                139.5,
            ),
            EncoreWidgetDataStore.load(app),
        )
    }

    @Test
    fun missingOrBrokenFilesAndMissingLocations() {
        // A fresh sandbox has no file yet, which gives null, as does text that isn't JSON.
        assertNull(EncoreWidgetDataStore.load(app))

        writeWidgetData(app, "{not json")
        assertNull(EncoreWidgetDataStore.load(app))

        writeWidgetData(app, """{"userLatitude":35.5,"userLongitude":null}""")
        // Valid JSON without locations gives an empty list rather than null, and a null
        // userLongitude stays null.
        assertEquals(EncoreWidgetMapData(emptyList(), 35.5, null), EncoreWidgetDataStore.load(app))
    }
}
