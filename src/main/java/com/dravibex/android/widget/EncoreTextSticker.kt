/*
 * Lays the label out twice with the same typeface, size and wrap width: once in white for the
 * outline and once in the fill colour. The white layout is stamped on rings around the spot where
 * the fill layout is drawn last. Fonts are cached in shared fields on first use and reused on
 * later calls.
 */
package com.dravibex.android.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.dravibex.android.R
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Renders a text label as a centred, wrapped bitmap with a white outline drawn as 32 angular
 * samples around the fill. CJK, Hangul and fullwidth text uses Mochiy Pop One, everything else
 * Archivo Black.
 */
object EncoreTextSticker {

    /**
     * Null means the font has not been loaded yet or its loading failed.
     */
    private var archivo: Typeface? = null
    private var mochiy: Typeface? = null

    private fun loadFonts(context: Context) {
        // A font that failed to load is tried again on each call until it loads.
        if (archivo == null) {
            archivo = runCatching { context.resources.getFont(R.font.archivo_black) }.getOrNull()
        }
        if (mochiy == null) {
            mochiy = runCatching { context.resources.getFont(R.font.mochiy_pop_one) }.getOrNull()
        }
    }

    private fun pickTypeface(text: String): Typeface? {
        // Checks UTF-16 code units, so one matching character anywhere switches the whole label.
        // Characters outside the BMP appear as surrogates and never match.
        val isCjk = text.any { ch ->
            ch.code in 0x3040..0x30FF       // hiragana and katakana
                || ch.code in 0x3400..0x9FFF  // CJK ideographs
                || ch.code in 0xAC00..0xD7AF  // Hangul
                || ch.code in 0xFF00..0xFFEF  // fullwidth forms
        }
        // Falls back to the other bundled font; create then falls back to the system bold face if
        // both are null.
        return if (isCjk) (mochiy ?: archivo) else (archivo ?: mochiy)
    }

    /**
     * @param fontSizePx text size in px
     * @param maxWidthPx wrap width
     * @param outlineWidthPx outline width in px
     */
    fun create(
        context: Context,
        text: String,
        fontSizePx: Float,
        maxWidthPx: Float,
        outlineWidthPx: Float = 3f,
        textColor: Int = 0xFF262626.toInt(),
    ): Bitmap? {
        // Empty text yields null rather than a blank bitmap.
        if (text.isEmpty()) return null
        loadFonts(context)
        val typeface = pickTypeface(text) ?: Typeface.DEFAULT_BOLD

        val outlinePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            this.textSize = fontSizePx
            color = Color.WHITE
        }
        // The copy constructor keeps the typeface and size, so both layouts break lines
        // identically and the fill lines up with the outline.
        val fillPaint = TextPaint(outlinePaint).apply { color = textColor }

        val maxWidth = ceil(maxWidthPx).toInt()
        val outlineLayout = buildLayout(text, maxWidth, outlinePaint)
        val fillLayout = buildLayout(text, maxWidth, fillPaint)

        // A StaticLayout's width is the wrap width it was given, not its widest line. The bitmap
        // is therefore always as wide as maxWidthPx rounded up, plus padding.
        val textW = outlineLayout.width.toFloat()
        val textH = outlineLayout.height.toFloat()
        // With the default 3 px outline, pad is 5, so a 200 px wide, 80 px tall layout gives a
        // 210x90 bitmap.
        val pad = outlineWidthPx + 2f
        val finalW = max(1, ceil(textW + pad * 2).toInt())
        val finalH = max(1, ceil(textH + pad * 2).toInt())
        val bitmap = Bitmap.createBitmap(finalW, finalH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // The ring count is the outline width rounded up. A 3 px outline gives rings at 1, 2 and 3
        // px with 32 draws each, 96 layout draws in all.
        val rings = max(1, ceil(outlineWidthPx).toInt())
        for (ring in 1..rings) {
            val r = outlineWidthPx * ring / rings
            for (deg in 0 until 32) {
                val angle = 2 * Math.PI * deg / 32
                val dx = (cos(angle) * r).toFloat()
                val dy = (sin(angle) * r).toFloat()
                // Save and restore undo each translate, so the offsets never add up across draws.
                canvas.save()
                canvas.translate(pad + dx, pad + dy)
                outlineLayout.draw(canvas)
                canvas.restore()
            }
        }
        canvas.save()
        canvas.translate(pad, pad)
        fillLayout.draw(canvas)
        canvas.restore()
        return bitmap
    }

    private fun buildLayout(text: String, width: Int, paint: TextPaint): StaticLayout {
        // A multiplier of 1 with no extra spacing keeps the font's natural line height.
        // Include-pad adds the font's top and bottom padding to the layout height.
        return StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setLineSpacing(0f, 1f)
            .setIncludePad(true)
            .build()
    }
}
