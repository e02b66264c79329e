/*
 * Pairs the widget's locations with the user's position, whose coordinates may be null.
 */
package com.dravibex.android.widget

data class EncoreWidgetMapData(
    val locations: List<EncoreWidgetLocation>,
    val userLatitude: Double?,
    val userLongitude: Double?,
)
