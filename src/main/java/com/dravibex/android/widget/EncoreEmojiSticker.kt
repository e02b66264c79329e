/*
 * Draws an emoji onto a tight padded bitmap and turns a copy of it into a solid white silhouette.
 * That silhouette is stamped at 16 angles on several rings to form the halo, and the colour emoji
 * is drawn on top. The result is larger than the glyph bitmap by the outline width plus 2 px on
 * every side.
 */
package com.dravibex.android.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Renders an emoji to a Bitmap with a white outline.
 */
object EncoreEmojiSticker {
    fun create(emoji: String, sizePx: Float, outlineWidthPx: Float): Bitmap {
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        fillPaint.textSize = sizePx
        fillPaint.typeface = Typeface.DEFAULT

        val fm = fillPaint.fontMetrics
        val textWidth = fillPaint.measureText(emoji)
        // Full height from ascent to descent, so tall glyphs and descenders are not clipped.
        val textHeight = fm.descent - fm.ascent
        val padding = 2f
        val mainBitmap = Bitmap.createBitmap(
            max(1, ceil(textWidth + padding * 2f).toInt()),
            max(1, ceil(textHeight + padding * 2f).toInt()),
            Bitmap.Config.ARGB_8888,
        )
        // Ascent is negative, so a baseline at padding minus ascent puts the glyph's top at the
        // padding edge.
        Canvas(mainBitmap).drawText(emoji, padding, padding - fm.ascent, fillPaint)

        // White halo = the same emoji drawn in solid white, expanded in all directions.
        val maskBitmap = Bitmap.createBitmap(mainBitmap.width, mainBitmap.height, Bitmap.Config.ARGB_8888)
        val maskCanvas = Canvas(maskBitmap)
        val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        // SRC_IN keeps each pixel's alpha but replaces its colour with white, which gives the
        // silhouette.
        maskPaint.colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        maskCanvas.drawBitmap(mainBitmap, 0f, 0f, maskPaint)

        val outlinePadding = outlineWidthPx + 2f
        // A 40x46 glyph bitmap with a 3 px outline gives outlinePadding 5 and a 50x56 result.
        val finalW = (mainBitmap.width + outlinePadding * 2f).toInt()
        val finalH = (mainBitmap.height + outlinePadding * 2f).toInt()
        val result = Bitmap.createBitmap(finalW, finalH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        // Centres the glyph; with the sizes above, both offsets come out at 5.
        val dx = finalW / 2f - mainBitmap.width / 2f
        val dy = finalH / 2f - mainBitmap.height / 2f

        // There is one ring per whole pixel of outline width. A 3 px outline is stamped at radii
        // 1, 2 and 3, 16 times each, for 48 draws.
        val steps = max(1, ceil(outlineWidthPx).toInt())
        val drawPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        drawPaint.isFilterBitmap = true
        for (i in 1..steps) {
            val r = outlineWidthPx * i / steps
            for (deg in 0 until 16) {
                val angle = 2 * Math.PI * deg / 16
                val ox = (cos(angle) * r).toFloat()
                val oy = (sin(angle) * r).toFloat()
                canvas.drawBitmap(maskBitmap, dx + ox, dy + oy, drawPaint)
            }
        }
        // An unshifted silhouette fills any gaps under the emoji, and the colour copy is drawn
        // last so it stays on top.
        canvas.drawBitmap(maskBitmap, dx, dy, drawPaint)
        canvas.drawBitmap(mainBitmap, dx, dy, drawPaint)
        return result
    }
}
