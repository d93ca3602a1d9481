/*
 * Handles a still capture. On a background task it decodes the camera bytes using the camera id
 * and orientation, then renders them through an offscreen GL capture. The capture uses the size
 * stored for the current ratio and the adapter's chosen filter, and the result is written to a
 * file. On the UI thread it asks the media scanner to index the file, stores it as lastPath,
 * clears isCaptureImage and shows it as a round thumbnail. The preview restarts as soon as the
 * task is started, without waiting for the save.
 */
package com.tormevia.s10camera.s10galaxycamera.screens

import android.annotation.SuppressLint
import android.content.Intent
import android.hardware.Camera
import android.net.Uri
import android.os.AsyncTask
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.tormevia.s10camera.s10galaxycamera.R
import com.tormevia.s10camera.s10galaxycamera.gl.capture.ImageCapture
import com.tormevia.s10camera.s10galaxycamera.gl.renderer.CameraRenderer
import com.tormevia.s10camera.s10galaxycamera.utils.AppPreferences
import com.tormevia.s10camera.s10galaxycamera.utils.helper.ImageHelper

import java.io.File

class PictureCallBack(private val activity: MainActivity) : Camera.PictureCallback {
    @SuppressLint("StaticFieldLeak")
    override fun onPictureTaken(data: ByteArray?, camera: Camera?) {
        val asyncTask : AsyncTask<Void, Void, String?> = object : AsyncTask<Void, Void, String?>() {
            override fun doInBackground(vararg params: Void?): String? {
                val bitmapCameraSrc = ImageHelper.getBitmapFromCamera(
                    data!!,
                    activity.cameraId,
                    activity.angleOrientation
                )
                // Both dimensions come from the entry for the saved ratio; ImageCapture takes the
                // height first.
                val height =
                    activity.listImageSize[AppPreferences.ratioImage]!!.height
                val width = activity.listImageSize[AppPreferences.ratioImage]!!.width
                val cameraImageCapture = ImageCapture(height, width)
                val cameraRenderer = CameraRenderer(activity.cameraView!!)
                cameraRenderer.bitmapCapture = bitmapCameraSrc
                cameraRenderer.isCapture = true
                // With no adapter, resFilter is left at the renderer's own value.
                if (activity.filterAdapter != null) {
                    cameraRenderer.resFilter = activity.filterAdapter!!.filterRes
                }
                cameraImageCapture.setRendererOnGL(cameraRenderer)
                // This path is what onPostExecute scans, stores and shows.
                val path = ImageHelper.renderImageFromCamera(cameraImageCapture)
                // The capture's textures and GL context are freed once the picture is saved.
                cameraRenderer.close()
                cameraImageCapture.release()
                return path
            }

            override fun onPostExecute(s: String?) {
                super.onPostExecute(s)
                activity.sendBroadcast(
                    Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(File(s))
                    )
                )
                activity.lastPath = s!!
                activity.isCaptureImage = false
                Glide.with(activity).load(activity.lastPath).circleCrop()
                    .into(activity.findViewById<ImageView>(R.id.img_thumb))
            }
        }
        // execute queues the task on AsyncTask's shared serial executor, so back-to-back captures
        // are processed one after another.
        asyncTask.execute()

        // The Camera API stops the preview after a picture is taken, so it must be restarted here
        // for the viewfinder to resume.
        camera!!.startPreview()

    }
}
