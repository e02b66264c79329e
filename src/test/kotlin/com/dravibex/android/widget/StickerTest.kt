/*
 * Pixel checks of the two sticker makers. EncoreTextSticker.create wraps a label to a width,
 * outlines it in white and gives null for empty text. EncoreEmojiSticker.create draws one emoji
 * with a white outline on a transparent bitmap. Native graphics mode lets the tests read real
 * glyph pixels.
 */
package com.dravibex.android.widget

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StickerTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun Bitmap.pixels() = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }

    /**
     * The top count rows as one list, so two bitmaps' tops compare with equals.
     */
    private fun Bitmap.rows(count: Int) = Bitmap.createBitmap(this, 0, 0, width, count).pixels().toList()

    @Test
    fun textStickerIsAWrappedLabelWithAWhiteOutline() {
        val sticker = EncoreTextSticker.create(app, "Central Park", 30f, 100f)!!
        val pixels = sticker.pixels()
        // The wrap width plus the outline and 2 px each side.
        assertEquals(110, sticker.width)
        assertTrue("two lines", sticker.height > 2 * 30)
        assertTrue(pixels.any { it == 0xFF262626.toInt() })
        assertTrue(pixels.any { it == Color.WHITE })

        assertNull(EncoreTextSticker.create(app, "", 30f, 100f))
    }

    @Test
    fun oneCjkOrHangulCharacterSwitchesTheWholeLabelToTheOtherFont() {
        // At width 200 "Hello" fits on one line, and the \n below forces a second.
        val latin = EncoreTextSticker.create(app, "Hello", 30f, 200f)!!
        val mixed = EncoreTextSticker.create(app, "Hello\n가", 30f, 200f)!!
        // The first line stands in the same rows of both; only its font differs.
        assertNotEquals(latin.rows(latin.height - 5), mixed.rows(latin.height - 5))
    }

    @Test
    fun emojiStickerHasAWhiteOutline() {
        val sticker = EncoreEmojiSticker.create("📍", 40f, 3f)
        // The corner stays transparent: the outline follows the glyph instead of filling the box.
        assertEquals(Color.TRANSPARENT, sticker.getPixel(0, 0))
        val middleRow = (0 until sticker.width).map { sticker.getPixel(it, sticker.height / 2) }
        val opaque = middleRow.filter { Color.alpha(it) == 255 }
        // The first and last opaque pixels of the middle row are white, so the outline closes on
        // both sides of the emoji.
        assertEquals(Color.WHITE, opaque.first())
        assertEquals(Color.WHITE, opaque.last())
        assertTrue("the emoji inside", sticker.pixels().any { Color.alpha(it) == 255 && it != Color.WHITE })
    }
}
