/*
 * Drives CameraRenderer under Robolectric, with GlSources as a shadow, through preview sizing, the
 * choice of main shader per camera, photo capture with a picked filter, video recording through
 * TextureMovieEncoder, and the recording state machine. Each test launches the activity through
 * Device and calls the renderer's GL callbacks by hand or clicks the activity's views. It then
 * checks the outcome in what GlSources has gathered, in private fields, in saved files and in
 * media-scanner broadcasts. GlSources keeps its lists across tests, so setUp empties them before
 * each test runs.
 */
package com.tormevia.s10camera.s10galaxycamera

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tormevia.s10camera.s10galaxycamera.gl.capture.video.TextureMovieEncoder
import com.tormevia.s10camera.s10galaxycamera.gl.renderer.CameraRenderer
import com.tormevia.s10camera.s10galaxycamera.utils.helper.CameraHelper.Record
import com.tormevia.s10camera.s10galaxycamera.utils.reader.RawReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Registering GlSources as a shadow lets the tests read the shader sources it records, the thread
 * each source came from, the threads that deleted textures, and the last matrix.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GlSources::class])
class RendererTest {
    @Before
    fun setUp() {
        Device.setUp()
        // sources and threads are read pairwise by index, so both are cleared together to keep the
        // i-th thread matched with the i-th source.
        GlSources.sources.clear()
        GlSources.threads.clear()
        GlSources.deletedTextures.clear()
    }

    /**
     * Loads a raw shader resource as text, so the tests can match it with endsWith or contains
     * against a recorded source.
     */
    private fun raw(res: Int) = RawReader.readTextFileFromRes(RuntimeEnvironment.getApplication(), res)

    /**
     * Reads the renderer's private recordingStatus, which the tests compare with the Record
     * constants.
     */
    private fun status(renderer: CameraRenderer) = privateField<Int>(renderer, "recordingStatus")

    /**
     * Gives the data Uri of each sent ACTION_MEDIA_SCANNER_SCAN_FILE broadcast, in the order sent,
     * so last() is the most recently scanned file.
     */
    private fun scannedFiles() = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
        .filter { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE }.map { it.data }

    /**
     * Waits up to 5000 ms on each thread named TextureMovieEncoder, so later file checks run after
     * those threads end or time out.
     */
    private fun joinEncoderThreads() {
        Thread.getAllStackTraces().keys.filter { it.name == "TextureMovieEncoder" }.forEach { it.join(5000) }
    }

    @Test
    fun preview_sizeFollowsSurface_andMainFollowsCamera() {
        val activity = Device.launch().get()
        val renderer = Device.cameraView(activity).cameraRenderer
        renderer.onSurfaceCreated(null, null)
        // A 1080x1920 surface yields a 1920x1080 preview: the preview size has its width and
        // height in swapped order compared with the surface.
        renderer.onSurfaceChanged(null, 1080, 1920)
        assertEquals(1920, activity.camera!!.parameters.previewSize.width)
        assertEquals(1080, activity.camera!!.parameters.previewSize.height)
        // No preview size has the surface's ratio: the surface size itself is asked for.
        renderer.onSurfaceChanged(null, 700, 1000)
        assertEquals(1000, activity.camera!!.parameters.previewSize.width)
        assertEquals(700, activity.camera!!.parameters.previewSize.height)

        renderer.onDrawFrame(null)
        assertTrue(GlSources.sources.last().endsWith(raw(R.raw.camera_fragment_main)))
        // The sign of the first matrix element tells the cameras apart: positive for the back
        // camera here, negative for the front camera after the switch.
        assertTrue(GlSources.lastMatrix[0] > 0)

        activity.findViewById<View>(R.id.img_change_cam).performClick()
        Device.idle()
        // Playing the surface again after the switch makes the last recorded source come from the
        // front camera's renderer.
        Device.playSurface(Device.cameraView(activity))
        assertTrue(GlSources.sources.last().endsWith(raw(R.raw.camera_fragment_main_front)))
        assertTrue(GlSources.lastMatrix[0] < 0)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun photo_shutterRendersPickedFilter_savesScansAndFreesCapture() {
        val activity = Device.launch().get()
        activity.findViewById<View>(R.id.layout_filter).performClick()
        Device.idle()
        // The third filter item is the one the capture is later expected to use,
        // camera_fragment_filter_02.
        activity.findViewById<RecyclerView>(R.id.rv_filter).getChildAt(2).performClick()

        activity.findViewById<View>(R.id.img_capture).performClick()
        // Capture finishes off the main thread, so the looper is idled on each poll until
        // isCaptureImage drops to false.
        waitFor { Device.idle(); !activity.isCaptureImage }

        val file = File(activity.lastPath)
        assertTrue(Regex("IMG_\\d{8}_\\d{6}\\.jpg").matches(file.name))
        assertEquals(File(Environment.getExternalStorageDirectory(), "S10CameraFilter"), file.parentFile)
        val saved = file.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // The saved JPEG is decoded and must be 1536 pixels wide and 2048 high.
        assertEquals(1536, saved.width)
        assertEquals(2048, saved.height)
        assertEquals(Uri.fromFile(file), scannedFiles().last())
        // The capture's renderer is built on its background thread with the picked filter.
        val fragment = GlSources.sources.filterIndexed { i, _ -> GlSources.threads[i].startsWith("AsyncTask") }.last()
        assertTrue(fragment.contains(raw(R.raw.camera_fragment_filter_02)))
        assertTrue(fragment.endsWith(raw(R.raw.image_fragment_main)))
        // The capture's camera and picture textures are deleted once the file is saved.
        assertEquals(2, GlSources.deletedTextures.count { it == GlSources.threads.last { it.startsWith("AsyncTask") } })
        val thumb = activity.findViewById<ImageView>(R.id.img_thumb)
        // The thumbnail counts as updated once its drawable no longer comes from the
        // background_thumb placeholder.
        waitFor { Device.idle(); thumb.drawable != null && shadowOf(thumb.drawable).createdFromResId != R.drawable.background_thumb }
    }

    @Test
    fun video_recordsThroughEncoderAndScansTheFile() {
        val activity = Device.launch().get()
        activity.findViewById<View>(R.id.tv_video).performClick()
        val cameraView = Device.cameraView(activity)
        val renderer = cameraView.cameraRenderer
        Device.playSurface(cameraView)
        // The watcher may run on any thread while the test reads the list, hence a copy-on-write
        // list.
        val tickThreads = CopyOnWriteArrayList<Thread>()
        activity.findViewById<TextView>(R.id.tv_time_record).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                tickThreads.add(Thread.currentThread())
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })

        activity.findViewById<View>(R.id.img_capture).performClick()
        val path = activity.lastPath
        assertTrue(Regex("VIDEO_\\d{8}_\\d{6}\\.mp4").matches(File(path).name))
        assertEquals(R.drawable.ic_recording, shadowOf(activity.findViewById<ImageView>(R.id.img_capture).drawable).createdFromResId)
        // Recording is switched on asynchronously after the click, so the test waits for
        // isRecordingEnabled before drawing.
        waitFor { privateField(renderer, "isRecordingEnabled") }
        // Three frames are drawn so the encoder has input and has started its own thread.
        repeat(3) { renderer.onDrawFrame(null) }
        val encoder = privateField<TextureMovieEncoder>(renderer, "videoEncoder")
        assertTrue(encoder.isRecording())
        waitFor { GlSources.threads.contains("TextureMovieEncoder") }
        val config = privateField<TextureMovieEncoder.EncoderConfig>(encoder, "config")
        assertEquals(File(path), config.outputFile)
        assertEquals(cameraView.width, config.width)
        assertEquals(cameraView.height, config.height)
        // A filter picked while recording reaches the encoder too.
        renderer.resFilter = R.raw.camera_fragment_filter_02
        waitFor { privateField<Int>(encoder, "resFilter") == R.raw.camera_fragment_filter_02 }

        Device.idle()
        // Moving the main looper's clock on by 1000 ms fires one timer tick, which should show
        // "00:01".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals("00:01", activity.findViewById<TextView>(R.id.tv_time_record).text.toString())
        // The recording time is shown from the main thread only, its first tick included.
        assertEquals(setOf(Looper.getMainLooper().thread), tickThreads.toSet())
        activity.findViewById<View>(R.id.tv_photo).performClick()
        // Asking for photo mode while recording is refused with this toast, and the ratio button
        // stays hidden.
        assertEquals(activity.getString(R.string.please_stop_record_video_to_capture_camera), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.img_ratio).visibility)

        // A second shutter click only stops recording once isWaitRecord has cleared.
        waitFor { !activity.isWaitRecord }
        activity.findViewById<View>(R.id.img_capture).performClick()
        assertFalse(cameraView.isRecording)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_time_record).visibility)
        waitFor { !privateField<Boolean>(renderer, "isRecordingEnabled") }
        // The renderer acts on the disabled flag only while drawing, so one more frame is needed
        // to stop the encoder.
        renderer.onDrawFrame(null)
        assertFalse(encoder.isRecording())
        joinEncoderThreads()
        assertTrue(File(path).exists())
        assertEquals(Uri.fromFile(File(path)), scannedFiles().last())
    }

    @Test
    fun recordingStates_rebindAfterSurfaceRecreation_thenStopScans() {
        val activity = Device.launch().get()
        activity.findViewById<View>(R.id.img_change_cam).performClick()
        Device.idle()
        val cameraView = Device.cameraView(activity)
        val renderer = cameraView.cameraRenderer
        Device.playSurface(cameraView)
        val file = File(Environment.getExternalStorageDirectory(), "S10CameraFilter/VIDEO_1.mp4")
        val encoder = privateField<TextureMovieEncoder>(renderer, "videoEncoder")
        // This camera has no separate video sizes: it records at its preview sizes.
        activity.camera!!.parameters.remove("video-size-values")

        // The status changes only inside onDrawFrame, so a frame follows each changeRecordingState
        // call.
        renderer.changeRecordingState(true, file.absolutePath)
        renderer.onDrawFrame(null)
        assertEquals(Record.RECORDING_ON, status(renderer))
        // The front camera is recorded through its own main part, as its preview is drawn.
        val encoderSources = { GlSources.sources.filterIndexed { i, _ -> GlSources.threads.getOrNull(i) == "TextureMovieEncoder" } }
        // Index 1 is read, so the test waits for at least two sources recorded on the encoder
        // thread.
        waitFor { encoderSources().size >= 2 }
        assertTrue(encoderSources()[1].endsWith(raw(R.raw.camera_fragment_main_front)))
        // Recreating the surface while recording sets RECORDING_RESUMED, and the next frame
        // returns to RECORDING_ON with the same encoder still recording.
        renderer.onSurfaceCreated(null, null)
        assertEquals(Record.RECORDING_RESUMED, status(renderer))
        renderer.onDrawFrame(null)
        assertEquals(Record.RECORDING_ON, status(renderer))
        assertTrue(encoder.isRecording())

        // Stopping passes an empty path; the following frame sets RECORDING_OFF and stops the
        // encoder, after which the file must exist and be scanned.
        renderer.changeRecordingState(false, "")
        renderer.onDrawFrame(null)
        assertEquals(Record.RECORDING_OFF, status(renderer))
        assertFalse(encoder.isRecording())
        joinEncoderThreads()
        assertTrue(file.exists())
        assertEquals(Uri.fromFile(file), scannedFiles().last())
    }
}
