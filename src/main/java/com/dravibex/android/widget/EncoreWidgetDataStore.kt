/*
 * Parses the widget JSON file in one pass. A missing file, unreadable JSON or any malformed
 * location entry ends in null. A missing locations array still yields data with no locations and
 * whatever user coordinates are present.
 */
package com.dravibex.android.widget

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * Reads the widget map data persisted as JSON in the app's files directory. Returns null when
 * no data has been written yet or it cannot be parsed.
 */
object EncoreWidgetDataStore {
    private const val FILE_NAME = "widget_map_data.json"

    fun load(context: Context): EncoreWidgetMapData? {
        val file = File(context.filesDir, FILE_NAME)
        if (!file.exists()) return null
        return try {
            val obj = JSONObject(file.readText())
            // isNull is true both for absent keys and for JSON null, so either gives a null user
            // coordinate.
            val locationsArray = obj.optJSONArray("locations") ?: return EncoreWidgetMapData(
                emptyList(),
                obj.takeIf { !it.isNull("userLatitude") }?.optDouble("userLatitude"),
                obj.takeIf { !it.isNull("userLongitude") }?.optDouble("userLongitude")
            )
            val locations = buildList {
                for (i in 0 until locationsArray.length()) {
                    // getJSONObject throws if an element is not an object, which fails the whole
                    // load instead of skipping that entry.
                    val item = locationsArray.getJSONObject(i)
                    // A missing id or name becomes an empty string and missing coordinates become
                    // NaN. The emoji defaults to a pin and the event count to 0.
                    add(
                        EncoreWidgetLocation(
                            id = item.optString("id"),
                            name = item.optString("name"),
                            latitude = item.optDouble("latitude"),
                            longitude = item.optDouble("longitude"),
                            emoji = item.optString("emoji", "📍"),
                            imageUrl = if (item.isNull("imageUrl")) null else item.optString("imageUrl"),
                            activeEventCount = item.optInt("activeEventCount", 0)
                        )
                    )
                }
            }
            EncoreWidgetMapData(
                locations = locations,
                userLatitude = obj.takeIf { !it.isNull("userLatitude") }?.optDouble("userLatitude"),
                userLongitude = obj.takeIf { !it.isNull("userLongitude") }?.optDouble("userLongitude")
            )
        } catch (_: Throwable) {
            // Catching Throwable also turns file read errors into the same no-data result.
            null
        }
    }
}
