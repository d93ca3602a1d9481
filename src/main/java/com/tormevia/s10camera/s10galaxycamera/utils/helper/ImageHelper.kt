/*
 * Turns camera output into JPEG files under the app folder in external storage. The byte-array
 * paths decode, rotate by the given angle and mirror when cameraId is 1. The Bitmap path applies a
 * fixed transform, and the ImageCapture path saves as-is. Each builds a timestamped path, and all
 * writing goes through saveBitmap.
 */
package com.tormevia.s10camera.s10galaxycamera.utils.helper

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Environment
import android.util.Log
import com.tormevia.s10camera.s10galaxycamera.gl.capture.ImageCapture
import com.tormevia.s10camera.s10galaxycamera.utils.Constants.Path
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

object ImageHelper {
    /**
     * Creates a new bitmap through a filtered rotation matrix; at 90 or 270 degrees width and
     * height swap, so a 4000x3000 source comes out 3000x4000.
     */
    fun rotate(bitmap: Bitmap, degree: Int): Bitmap {
        val w = bitmap.width
        val h = bitmap.height

        val mtx = Matrix()
        mtx.setRotate(degree.toFloat())

        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true)
    }

    fun getBitmapFromCamera(
        data: ByteArray,
        cameraId: Int,
        angleOrientation: Int
    ): Bitmap {
        var bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
        bitmap = rotate(bitmap, angleOrientation)
        // The mirror runs after the rotation, so it flips the already rotated image left to right.
        if (cameraId == 1) {
            val flip = Matrix()
            flip.preScale(-1f, 1f)
            bitmap =
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, flip, true)
        }
        return bitmap
    }

    fun renderImageFromCamera(
        data: ByteArray,
        cameraId: Int,
        angleOrientation: Int
    ): String {
        val dir = File(
            Environment.getExternalStorageDirectory(), Path.FOLDER_APP
        )
        if (!dir.exists()) dir.mkdirs()

        // The name has one-second resolution, so two captures in the same second share a path and
        // the later write replaces the earlier file.
        val date = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val name = "IMG_$date.jpg"
        val path = File(dir.absolutePath, name)
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
        var media = rotate(bitmap, angleOrientation)
        if (cameraId == 1) {
            val flip = Matrix()
            flip.preScale(-1f, 1f)
            media =
                Bitmap.createBitmap(media, 0, 0, media.width, media.height, flip, true)
        }
        saveBitmap(media, path.absolutePath)

        return path.absolutePath
    }

    fun renderImageFromCamera(bitmap: Bitmap, cameraId: Int, angleOrientation: Int): String {

        val dir = File(
            Environment.getExternalStorageDirectory(), Path.FOLDER_APP
        )
        if (!dir.exists()) dir.mkdirs()

        val date = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val name = "IMG_$date.jpg"
        val path = File(dir.absolutePath, name)

        var media = bitmap
        val flip = Matrix()
        flip.preScale(-1f, 1f)

        // A 180-degree turn followed by a horizontal mirror nets out to a vertical flip: the image
        // ends up upside down but not mirrored.
        media = rotate(media, 180)
        media = Bitmap.createBitmap(media, 0, 0, media.width, media.height, flip, true)

        saveBitmap(media, path.absolutePath)

        return path.absolutePath
    }

    fun renderImageFromCamera(imageCapture: ImageCapture): String {
        val dir = File(
            Environment.getExternalStorageDirectory(), Path.FOLDER_APP
        )
        if (!dir.exists()) dir.mkdirs()

        val date = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val name = "IMG_$date.jpg"
        val path = File(dir.absolutePath, name)

        val media = imageCapture.getBitmap()

        // A null bitmap throws NullPointerException here, after the folder exists but before
        // anything is written.
        saveBitmap(media!!, path.absolutePath)

        return path.absolutePath
    }

    /**
     * Writes at JPEG quality 100, and use closes the stream even on failure. I/O errors are only
     * logged, so callers still return the path when no file was written.
     */
    fun saveBitmap(bitmap: Bitmap, path: String) {
        val file = File(path)
        try {
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.flush()
            }
        } catch (e: FileNotFoundException) {
            Log.e("GREC", e.message, e)
        } catch (e: IOException) {
            Log.e("GREC", e.message, e)
        }
    }


}
