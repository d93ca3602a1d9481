/*
 * Sleeps one second, then posts to the UI thread. If recording is no longer active, the posted
 * block shows lastPath as a round thumbnail through a FileProvider uri, and in either case it
 * calls A.f. isWaitRecord is cleared right after posting, so it can be false before the UI block
 * has run.
 */
package com.tormevia.s10camera.s10galaxycamera.screens

import android.net.Uri
import android.widget.ImageView

import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.tormevia.s10camera.s10galaxycamera.R
import com.znitenda.A

import java.io.File

class RecordVideoRunnable(private val activity: MainActivity) : Runnable {

    override fun run() {
        Thread.sleep(1000)
        activity.runOnUiThread {

            if (!activity.cameraView!!.isRecording) {
                val imageUri: Uri? = FileProvider.getUriForFile(
                    activity, activity.packageName + ".provider",
                    File(activity.lastPath)
                )
                Glide.with(activity)
                    .load(imageUri).circleCrop()
                    .into(activity.findViewById<ImageView>(R.id.img_thumb))
            }
            A.f(activity)
        }
        activity.isWaitRecord = false
    }
}
