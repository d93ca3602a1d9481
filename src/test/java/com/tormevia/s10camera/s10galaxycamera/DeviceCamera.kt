package com.tormevia.s10camera.s10galaxycamera

import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Camera
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera
import java.io.ByteArrayOutputStream

/**
 * The device's camera as Robolectric's, but a picture is a real JPEG of the current picture size,
 * one solid grey, handed to the JPEG callback with the camera, as a device does.
 */
@Implements(Camera::class)
class DeviceCamera : ShadowCamera() {
    @RealObject
    lateinit var camera: Camera

    @Implementation
    override fun takePicture(
        shutter: Camera.ShutterCallback?,
        raw: Camera.PictureCallback?,
        jpeg: Camera.PictureCallback?
    ) {
        // Passing null for jpeg stops the shadow from sending bytes of its own, so only the JPEG
        // built here reaches that callback.
        super.takePicture(shutter, raw, null)
        val size = parameters.pictureSize
        val picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
        picture.eraseColor(Color.GRAY)
        val out = ByteArrayOutputStream()
        // Quality 90 out of 100. The content only needs to decode as a JPEG of the right size.
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out)
        jpeg?.onPictureTaken(out.toByteArray(), camera)
    }
}
