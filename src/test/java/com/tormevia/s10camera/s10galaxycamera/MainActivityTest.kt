/*
 * Drives MainActivity end to end under Robolectric: Device grants permissions, sets up the two
 * shadow cameras and launches, then each test clicks views and checks the icons, AppPreferences
 * values, camera parameters and layout heights that follow. Settings live in AppPreferences, so
 * savedSettings writes them before a launch and a later launch reads them back. Timed behaviour is
 * stepped with idleFor on the main looper, and work done on the renderer's or a background thread
 * is awaited with waitFor.
 */
package com.tormevia.s10camera.s10galaxycamera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tormevia.s10camera.s10galaxycamera.screens.MainActivity
import com.tormevia.s10camera.s10galaxycamera.utils.AppPreferences
import com.tormevia.s10camera.s10galaxycamera.utils.Constants.Code
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * performClick runs the view's click listener at once on this thread, with no touch events.
     */
    private fun MainActivity.click(id: Int) {
        findViewById<View>(id).performClick()
    }

    /**
     * The resource the image view's drawable was made from, so icons are compared by id rather
     * than by pixels.
     */
    private fun MainActivity.icon(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId

    /**
     * Formatted as WIDTHxHEIGHT, the same form as the size lists Device sets.
     */
    private fun MainActivity.pictureSize() = camera!!.parameters.pictureSize.let { "${it.width}x${it.height}" }

    /**
     * The height the activity asked for in the layout params, not a measured one.
     */
    private fun MainActivity.cameraHeight() = findViewById<RelativeLayout>(R.id.layout_camera).layoutParams.height

    /**
     * init comes first so the values are stored before the activity is launched and reads them.
     */
    private fun savedSettings(flash: Int, timer: Int, ratio: String) {
        AppPreferences.init(RuntimeEnvironment.getApplication())
        AppPreferences.flashState = flash
        AppPreferences.timerCapture = timer
        AppPreferences.ratioImage = ratio
    }

    /** The picture callback restarts the preview, so a stopped preview that runs again was shot. */
    private fun MainActivity.stopPreview() = camera!!.stopPreview()

    private fun MainActivity.pictureTaken() = shadowOf(camera).isPreviewing

    /**
     * The folder the captures are written to, under external storage.
     */
    private fun folder() = File(Environment.getExternalStorageDirectory(), "S10CameraFilter")

    @Test
    fun start_opensCameraWithSavedSettings_fullScreen() {
        Device.setUp()
        // Flash state 1, a 5 second timer and the 1:1 ratio; the checks below expect each one back
        // as an icon or a camera parameter.
        savedSettings(1, 5, "RATIO_1_1")
        val activity = Device.launch().get()

        // Camera 0 is the back one in Device, and it is the one opened at start.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        // The view draws from the very Camera object the activity holds.
        assertTrue(Device.cameraView(activity).camera === activity.camera)
        assertEquals(R.drawable.ic_flash_on, activity.icon(R.id.img_flash))
        assertEquals(R.drawable.ic_timer_05, activity.icon(R.id.img_timer))
        assertEquals(R.drawable.ic_size_11, activity.icon(R.id.img_ratio))
        assertEquals(R.drawable.background_thumb, activity.icon(R.id.img_thumb))
        // 1:1 picks the square 1080x1080 entry of Device's picture sizes.
        assertEquals("1080x1080", activity.pictureSize())
        assertEquals(Camera.Parameters.FLASH_MODE_ON, activity.camera!!.parameters.flashMode)

        val decorView = activity.window.decorView
        assertTrue(decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        // The flags are cleared and the change dispatched; the activity's listener must put
        // immersive sticky back.
        decorView.systemUiVisibility = 0
        decorView.dispatchSystemUiVisibilityChanged(0)
        assertTrue(decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0)
    }

    @Test
    fun start_withoutPermissions_asksForThemAndOpensNothing() {
        Device.setUp(grant = false)
        val activity = Device.launch().get()

        // Without permission no camera view is added to the layout.
        assertEquals(0, activity.findViewById<RelativeLayout>(R.id.layout_camera).childCount)
        // Android 13 and later never grant storage: it is not asked for.
        val asked = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(asked, request.requestedPermissions)

        // A denial for good is not asked again; a plain one is.
        val denial = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(2) { PackageManager.PERMISSION_DENIED })
        // Feeds the activity a permission result with both permissions denied, through the same
        // route a real request returns by.
        val deny = { shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", Code.CODE_REQUEST_PERMISSION, Activity.RESULT_OK, denial) }
        deny()
        // With no rationale to show, as after a denial for good, the same request object remains
        // the last one.
        assertSame(request, shadowOf(activity).lastRequestedPermission)
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        deny()
        // Once a rationale should be shown, a denial asks again, with a new request for the same
        // two permissions.
        assertArrayEquals(asked, shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertNotSame(request, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun filters_listTogglesWithZoom_andPickSwitchesRendererFilter() {
        Device.setUp()
        val activity = Device.launch().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_filter)

        activity.click(R.id.layout_filter)
        Device.idle()
        assertEquals(View.VISIBLE, list.visibility)
        // The zoom label hides while the filter list shows.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_zoom).visibility)
        // One item per filter; only the rows laid out have child views, so the names are checked
        // as a prefix of the full list.
        assertEquals(11, list.adapter!!.itemCount)
        val names = (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.tv_filter_name).text.toString()
        }
        val all = listOf("Normal", "Sunflower", "Lily", "Rose", "Daisy", "Iris", "Poppy", "Pansy", "Tulip",
            "Jasmine", "Orchid")
        assertTrue(names.size >= 4)
        assertEquals(all.take(names.size), names)

        list.getChildAt(3).performClick()
        assertEquals(3, activity.filterAdapter!!.filterIndex)
        val renderer = Device.cameraView(activity).cameraRenderer
        // The renderer takes the filter on its own thread, so the test waits for it rather than
        // checking at once.
        waitFor { renderer.resFilter == R.raw.camera_fragment_filter_03 }

        activity.click(R.id.layout_filter)
        // A second click hides the list and shows the zoom label again.
        assertEquals(View.GONE, list.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_zoom).visibility)
    }

    @Test
    fun timer_cyclesAndCountsDownBeforeShooting() {
        Device.setUp()
        val activity = Device.launch().get()
        val icons = listOf(R.drawable.ic_timer_03, R.drawable.ic_timer_05, R.drawable.ic_timer_10,
            R.drawable.ic_timer_15, R.drawable.ic_timer_off)
        // From the default 0, each click steps 3, 5, 10, 15 and back to 0, with the matching icon.
        for ((seconds, icon) in listOf(3, 5, 10, 15, 0).zip(icons)) {
            activity.click(R.id.layout_timer)
            assertEquals(seconds, AppPreferences.timerCapture)
            assertEquals(icon, activity.icon(R.id.img_timer))
        }

        // One more click sets 3 seconds for the shot below.
        activity.click(R.id.layout_timer)
        activity.stopPreview()
        activity.click(R.id.img_capture)
        val countDown = activity.findViewById<TextView>(R.id.tv_timer_count_down)
        assertEquals(View.VISIBLE, countDown.visibility)
        val shown = ArrayList<String>()
        // Six half-second steps cover the 3 seconds; only changes of text are kept, so each number
        // appears once.
        repeat(6) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            if (shown.lastOrNull() != countDown.text.toString()) shown.add(countDown.text.toString())
        }
        assertEquals(listOf("3", "2", "1"), shown)
        assertEquals(View.GONE, countDown.visibility)
        // The preview runs again, so the picture was taken when the count ended.
        assertTrue(activity.pictureTaken())
    }

    @Test
    fun timer_videoCancelsCountdown() {
        Device.setUp()
        savedSettings(0, 3, "RATIO_3_4")
        val activity = Device.launch().get()
        activity.stopPreview()
        activity.click(R.id.img_capture)
        // One second into the 3 second count the user switches to video.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))

        activity.click(R.id.tv_video)
        // Well past when the count would have ended: the countdown is hidden, the capture flag
        // cleared and the preview still stopped, so no picture was taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000))

        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_timer_count_down).visibility)
        assertFalse(activity.isCaptureImage)
        assertFalse(activity.pictureTaken())
    }

    @Test
    fun flash_cyclesIntoCameraParameters() {
        Device.setUp()
        val activity = Device.launch().get()
        // With nothing saved, flash starts off.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, activity.camera!!.parameters.flashMode)
        val steps = listOf(
            Triple(1, Camera.Parameters.FLASH_MODE_ON, R.drawable.ic_flash_on),
            Triple(2, Camera.Parameters.FLASH_MODE_AUTO, R.drawable.ic_flash_auto),
            Triple(0, Camera.Parameters.FLASH_MODE_OFF, R.drawable.ic_flash_off)
        )
        // Each click steps the state 0 to 1 to 2 and back to 0, setting the camera's mode and the
        // icon.
        for ((state, mode, icon) in steps) {
            activity.click(R.id.layout_flash)
            assertEquals(state, AppPreferences.flashState)
            assertEquals(mode, activity.camera!!.parameters.flashMode)
            assertEquals(icon, activity.icon(R.id.img_flash))
        }
    }

    @Test
    fun flash_cameraWithoutFlashForcesOff() {
        Device.setUp()
        // Camera 0 now lists no flash modes.
        Camera.open(0).parameters.remove("flash-mode-values")
        savedSettings(2, 0, "RATIO_3_4")
        val activity = Device.launch().get()

        // The saved auto state is forced to 0 at start, and a click cannot leave 0.
        assertEquals(0, AppPreferences.flashState)
        assertEquals(R.drawable.ic_flash_off, activity.icon(R.id.img_flash))
        activity.click(R.id.layout_flash)
        assertEquals(0, AppPreferences.flashState)
    }

    @Test
    fun ratio_cyclesWithLayoutAndPictureSize() {
        Device.setUp()
        val activity = Device.launch().get()
        val width = activity.findViewById<RelativeLayout>(R.id.layout_camera).width
        val steps = listOf(
            listOf("RATIO_1_1", R.drawable.ic_size_11, width, "1080x1080"),
            listOf("RATIO_FULL", R.drawable.ic_size_full, 740, "2160x1080"),
            listOf("RATIO_9_16", R.drawable.ic_size_169, 640, "1920x1080"),
            listOf("RATIO_3_4", R.drawable.ic_size_43, 480, "2048x1536")
        )
        // From the default 3:4 the clicks step 1:1, full, 9:16 and back to 3:4; 3:4 picks
        // 2048x1536, the larger of the two 4:3 picture entries.
        for ((ratio, icon, height, size) in steps) {
            activity.click(R.id.layout_ratio)
            assertEquals(ratio, AppPreferences.ratioImage)
            assertEquals(icon, activity.icon(R.id.img_ratio))
            assertEquals(height, activity.cameraHeight())
            assertEquals(size, activity.pictureSize())
        }
    }

    @Test
    fun ratio_refusedDuringCaptureOrLockedCamera() {
        Device.setUp()
        val activity = Device.launch().get()
        // While a capture runs, the ratio click does nothing and the default 3:4 stays.
        activity.isCaptureImage = true
        activity.click(R.id.layout_ratio)
        assertEquals("RATIO_3_4", AppPreferences.ratioImage)

        activity.isCaptureImage = false
        // A locked renderer blocks the change in the same way.
        Device.cameraView(activity).cameraRenderer.isLockCamera = true
        activity.click(R.id.layout_ratio)
        assertEquals("RATIO_3_4", AppPreferences.ratioImage)
    }

    @Test
    fun ratio_skipsRatiosTheCameraLacks() {
        Device.setUp()
        // Camera 0 now previews only 4:3 and 2:1, so from 3:4 the cycle goes to full and back,
        // skipping 1:1 and 9:16.
        Camera.open(0).parameters.set("preview-size-values", "1440x1080,2160x1080")
        val activity = Device.launch().get()

        activity.click(R.id.layout_ratio)
        assertEquals("RATIO_FULL", AppPreferences.ratioImage)
        activity.click(R.id.layout_ratio)
        assertEquals("RATIO_3_4", AppPreferences.ratioImage)

        // The front camera lacks the saved full ratio: it opens with the one it has.
        Camera.open(1).parameters.set("preview-size-values", "1440x1080")
        // Sets full on camera 0 before switching to the front camera.
        activity.click(R.id.layout_ratio)
        activity.click(R.id.img_change_cam)
        assertEquals(1, activity.cameraId)
        assertEquals("RATIO_3_4", AppPreferences.ratioImage)
        assertEquals("2048x1536", activity.pictureSize())
    }

    @Test
    fun zoom_togglesThirdOfMaxZoom() {
        Device.setUp()
        val activity = Device.launch().get()
        val label = activity.findViewById<TextView>(R.id.tv_zoom)

        // Max zoom is 99 in Device, and a third of it is 33; a second click goes back to 0.
        activity.click(R.id.tv_zoom)
        assertEquals(33, activity.camera!!.parameters.zoom)
        assertEquals("2X", label.text.toString())
        activity.click(R.id.tv_zoom)
        assertEquals(0, activity.camera!!.parameters.zoom)
        assertEquals("1X", label.text.toString())
    }

    @Test
    fun switchCamera_togglesAndRebuilds_refusedWhileRecording() {
        Device.setUp()
        val activity = Device.launch().get()
        val first = Device.cameraView(activity)

        // Switching builds a new CameraView for camera 1 and replaces the old one, so the layout
        // still holds a single child.
        activity.click(R.id.img_change_cam)
        val second = Device.cameraView(activity)
        assertEquals(1, activity.cameraId)
        assertEquals(1, second.cameraId)
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        assertNotSame(first, second)
        assertEquals(1, activity.findViewById<RelativeLayout>(R.id.layout_camera).childCount)

        // Waits until the switch has ended, so the next refusal can come only from recording.
        waitFor { !privateField<Boolean>(activity, "isWaitChangeCam") }
        second.isRecording = true
        activity.click(R.id.img_change_cam)
        assertEquals(1, activity.cameraId)
        assertEquals(activity.getString(R.string.please_stop_record_video_to_change_camera), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun thumbnail_opensLastCaptureThroughProvider() {
        Device.setUp()
        val activity = Device.launch().get()
        for ((name, type) in listOf("IMG_1.jpg" to "image/*", "VIDEO_1.mp4" to "video/mp4")) {
            // An empty file is written so the capture exists on disk.
            activity.lastPath = File(folder(), name).apply { writeText("") }.absolutePath
            activity.click(R.id.img_thumb)
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(type, intent.type)
            // The URI is built from the provider's authority, the captures root and the file name.
            assertEquals(Uri.parse("content://com.tormevia.s10camera.s10galaxycamera.provider/captures/$name"), intent.data)
        }
    }

    @Test
    fun settings_persistIntoNewActivity() {
        Device.setUp()
        val controller = Device.launch()
        val activity = controller.get()
        // One click each from the defaults: flash 0 to 1, timer 0 to 3, ratio 3:4 to 1:1.
        activity.click(R.id.layout_flash)
        activity.click(R.id.layout_timer)
        activity.click(R.id.layout_ratio)
        val path = File(folder(), "IMG_1.jpg").absolutePath
        activity.lastPath = path
        controller.pause().stop().destroy()

        // A fresh activity must read all three settings and the last path back from
        // AppPreferences.
        val next = Device.launch().get()
        assertEquals(R.drawable.ic_flash_on, next.icon(R.id.img_flash))
        assertEquals(R.drawable.ic_timer_03, next.icon(R.id.img_timer))
        assertEquals(R.drawable.ic_size_11, next.icon(R.id.img_ratio))
        assertEquals("1080x1080", next.pictureSize())
        assertEquals(path, next.lastPath)
    }

    @Test
    fun setUpCamera_ratioRules_exactRatiosAndPictureSizesUnder3000() {
        Device.setUp()
        // 1920x1088 is not exactly 16:9 and there is no square or 2:1 size, so only 1440x1080
        // gives a ratio, 3:4.
        Camera.open(0).parameters.set("preview-size-values", "1920x1088,1440x1080")
        // 4000x3000 is dropped for its size, leaving 2048x1536 over 1600x1200 for 3:4.
        Camera.open(0).parameters.set("picture-size-values", "1920x1080,4000x3000,2048x1536,1600x1200")
        val activity = Device.launch().get()

        assertEquals(setOf("RATIO_3_4"), activity.listImageSize.keys)
        assertEquals(2048, activity.listImageSize["RATIO_3_4"]!!.width)
        activity.click(R.id.layout_ratio)
        // With a single ratio the click stays on 3:4.
        assertEquals("RATIO_3_4", AppPreferences.ratioImage)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun setUpCamera_ratioRules_fullDroppedOnStandardScreen() {
        Device.setUp()
        val activity = Device.launch().get()

        assertEquals(setOf("RATIO_3_4", "RATIO_1_1", "RATIO_9_16"), activity.listImageSize.keys)
        assertEquals(1920, activity.listImageSize["RATIO_9_16"]!!.width)
    }
}
