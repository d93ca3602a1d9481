package com.tormevia.s10camera.s10galaxycamera

import android.Manifest
import android.hardware.Camera
import android.os.Looper
import android.widget.RelativeLayout
import androidx.core.content.FileProvider
import com.tormevia.s10camera.s10galaxycamera.gl.CameraView
import com.tormevia.s10camera.s10galaxycamera.screens.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamera

/**
 * The host's and the user's part of a start: the permissions, the device's two cameras, the
 * launch, and the GL thread's calls that Robolectric's GLSurfaceView never makes.
 */
object Device {
    /**
     * These are granted together by setUp, or all left denied.
     */
    val permissions = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.RECORD_AUDIO
    )

    /**
     * Camera 0 faces back, camera 1 front; both offer 16:9, 4:3, 1:1 and 2:1 sizes, video sizes,
     * zoom and flash.
     */
    fun setUp(grant: Boolean = true) {
        // grant = false leaves every permission denied, for the permission request tests.
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        }
        for (id in 0..1) {
            val info = Camera.CameraInfo()
            info.facing = if (id == 0) Camera.CameraInfo.CAMERA_FACING_BACK else Camera.CameraInfo.CAMERA_FACING_FRONT
            // Typical sensor mounting: 90 degrees for the back camera, 270 for the front.
            info.orientation = if (id == 0) 90 else 270
            ShadowCamera.addCameraInfo(id, info)
            // Tests change these after setUp and before launch to remove ratios or flash. The
            // preview sizes are 16:9, 4:3, 1:1 and 2:1; both 2048x1536 and 1600x1200 are 4:3.
            Camera.open(id).parameters.apply {
                set("preview-size-values", "1920x1080,1440x1080,1080x1080,2160x1080")
                set("picture-size-values", "1920x1080,2048x1536,1600x1200,1080x1080,2160x1080")
                set("video-size-values", "1920x1080,1280x720")
                set("zoom-supported", "true")
                set("max-zoom", "99")
                set("flash-mode-values", "off,on,auto")
            }
        }
        // FileProvider keeps its roots across tests, while the storage folder is new for each.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .set(null, HashMap<String, Any>())
    }

    fun launch(): ActivityController<MainActivity> {
        // setup() drives create, start, resume and visible; idle then runs the work these posted
        // to the main looper.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return controller
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The CameraView is the only child, and it is rebuilt when the camera is switched.
     */
    fun cameraView(activity: MainActivity): CameraView =
        activity.findViewById<RelativeLayout>(R.id.layout_camera).getChildAt(0) as CameraView

    /**
     * Plays the surface as the GL thread would: created, changed to the view's size, one frame.
     */
    fun playSurface(cameraView: CameraView) {
        val renderer = cameraView.cameraRenderer
        renderer.onSurfaceCreated(null, null)
        renderer.onSurfaceChanged(null, cameraView.width, cameraView.height)
        renderer.onDrawFrame(null)
    }
}

/**
 * Waits for work queued on the GL or a background thread.
 */
fun waitFor(condition: () -> Boolean) {
    // Gives up after 5 s, checking every 10 ms.
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/**
 * Looks only at fields declared on the runtime class itself, not on its superclasses.
 */
@Suppress("UNCHECKED_CAST")
fun <T> privateField(owner: Any, name: String): T =
    owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T
