/*
 * Helpers shared by the widget tests: they write data where the widget reads it, wait for render
 * threads by their name, and make pictures for WebStandIn.
 */
package com.dravibex.android.widget

import android.content.Context
import com.dravibex.android.stubs.WebStandIn
import java.io.File

/** Writes the widget's data file as the JS side does. */
fun writeWidgetData(context: Context, json: String) {
    File(context.filesDir, "widget_map_data.json").writeText(json)
}

/** Waits, at most 30 s, for the provider's render threads to finish. */
fun awaitWidgetRenders() {
    // Only threads alive at this moment are joined, so work that starts render threads must run
    // first; a thread still running after 30 s is left running.
    Thread.getAllStackTraces().keys
        .filter { it.name.startsWith("EncoreWidgetRender-") }
        .forEach { it.join(30_000) }
}

const val TWO_NEARBY_PLACES = """{"userLatitude":35.0,"userLongitude":139.0,"locations":[
  {"id":"a","name":"Cafe","latitude":35.0,"longitude":139.0,"emoji":"☕","imageUrl":null,"activeEventCount":1},
  {"id":"b","name":"Park","latitude":35.0,"longitude":139.01,"emoji":"🌳","imageUrl":null,"activeEventCount":0}]}"""

/** Writes a solid PNG, for the stand-in server to serve as a pin's picture. */
fun writePng(file: File, rgb: Int) = file.writeBytes(WebStandIn.solidPng(16, 16, rgb))
