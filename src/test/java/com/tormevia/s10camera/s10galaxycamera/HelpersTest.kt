/*
 * Robolectric tests for the helpers: RawReader's joining of fragment parts, AssetReader's listing
 * and decoding of the thumbnails, FontCache's reuse of typefaces, and ImageHelper's mirroring of
 * camera pictures. Each test builds its expected value on its own, from single raw reads, a list
 * of names or a two-pixel bitmap, rather than from the helper it checks.
 */
package com.tormevia.s10camera.s10galaxycamera

import android.graphics.Bitmap
import android.graphics.Color
import com.tormevia.s10camera.s10galaxycamera.utils.FontCache
import com.tormevia.s10camera.s10galaxycamera.utils.helper.ImageHelper
import com.tormevia.s10camera.s10galaxycamera.utils.reader.AssetReader
import com.tormevia.s10camera.s10galaxycamera.utils.reader.RawReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun rawReader_joinsBaseFilterMainInOrder() {
        val parts = listOf(R.raw.camera_fragment_base, R.raw.camera_fragment_filter_07, R.raw.camera_fragment_main)
        val fragment = RawReader.readFragment(context, parts[0], parts[1], parts[2])
        // The expected text is each part read alone and joined with a newline, so both the order
        // base, filter, main and the separator are pinned.
        assertEquals(parts.joinToString("\n") { RawReader.readTextFileFromRes(context, it) }, fragment)
    }

    @Test
    fun assetReader_listsAndDecodesThumbs() {
        val names = (0..10).map { "thumb/thumb_filter_%02d.jpg".format(it) }
        // Eleven names, thumb_filter_00 to thumb_filter_10, each with the folder prefix; the
        // listing is sorted so its order does not matter.
        assertEquals(names, AssetReader.getListAssets(context, "thumb").sorted())
        assertEquals(11, AssetReader.getListBitmapFromAsset(context, "thumb").size)
        // A file that is not there gives null rather than an exception.
        assertNull(AssetReader.getBitmapFromAsset(context, "thumb/missing.jpg"))
    }

    @Test
    fun fontCache_reusesTypeface_nullForMissingFont() {
        val typeface = FontCache.getTypeface("bold.ttf", context)
        assertNotNull(typeface)
        // The second call must hand back the very same object, not just an equal one.
        assertSame(typeface, FontCache.getTypeface("bold.ttf", context))
        // A font absent from assets gives null.
        assertNull(FontCache.getTypeface("missing.ttf", context))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun imageHelper_mirrorsOnlyFrontCameraPicture() {
        val picture = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888)
        picture.setPixel(0, 0, Color.RED)
        picture.setPixel(1, 0, Color.BLUE)
        val png = ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

        // The picture is red then blue: camera 0 keeps red at x 0, camera 1 flips it sideways so
        // blue comes first.
        assertEquals(Color.RED, ImageHelper.getBitmapFromCamera(png, 0, 0).getPixel(0, 0))
        assertEquals(Color.BLUE, ImageHelper.getBitmapFromCamera(png, 1, 0).getPixel(0, 0))
    }
}
