/*
 * Holds one widget map location: coordinates, emoji, nullable image URL, active event count.
 */
package com.dravibex.android.widget

data class EncoreWidgetLocation(
    val id: String,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val emoji: String,
    val imageUrl: String?,
    val activeEventCount: Int,
)
