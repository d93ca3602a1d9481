/*
 * Loads bitmaps and asset paths from the app's packaged assets; the folder helpers list a folder's
 * entries and build each full path as folder plus entry name.
 */
package com.tormevia.s10camera.s10galaxycamera.utils.reader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.IOException

object AssetReader {
    fun getBitmapFromAsset(context: Context, nameFile: String): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            // `use` closes the asset stream even when decoding throws, and a failed open leaves
            // the result null.
            bitmap = context.assets.open(nameFile).use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
        }
        return bitmap
    }

    @Throws(IOException::class)
    fun getListBitmapFromAsset(context: Context, folder: String): ArrayList<Bitmap> {
        val array: ArrayList<Bitmap> = ArrayList()
        for (items in context.assets.list(folder)!!) {
            // The non-null assertion makes any entry that cannot be opened or decoded throw
            // instead of being skipped.
            val bmp = getBitmapFromAsset(context, "$folder/$items")!!
            array.add(bmp)
        }
        return array
    }

    @Throws(IOException::class)
    fun getListAssets(context: Context, folder: String): List<String> {
        val array: MutableList<String> = ArrayList()
        for (items in context.assets.list(folder)!!) {
            // Entries come back as bare names, so folder "icons" with entry "a.png" gives
            // "icons/a.png", the form getBitmapFromAsset expects.
            array.add("$folder/$items")
        }
        return array
    }
}
