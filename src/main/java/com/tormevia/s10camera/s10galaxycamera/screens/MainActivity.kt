/*
 * Runs the camera screen: it opens a legacy android.hardware.Camera, matches its preview and
 * picture sizes to four aspect ratios, and hosts a CameraView in layout_camera for photos, video
 * recording and filters. onCreate sets up the window, screen size, icons and click handling.
 * onResume opens the camera through setUpCamera once every permission in listPermission is
 * granted, and reopens it on later resumes. setUpCamera must run before the ratio, flash, zoom and
 * capture handlers, because they read camera, listPreviewSize and listImageSize, which it fills.
 * The chosen ratio, flash state, timer and last path live in AppPreferences, and isPhotoMode picks
 * between the photo layout for that ratio and a fixed 16:9 video layout.
 */
package com.tormevia.s10camera.s10galaxycamera.screens

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.hardware.Camera
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.tormevia.s10camera.s10galaxycamera.R
import com.tormevia.s10camera.s10galaxycamera.gl.CameraView
import com.tormevia.s10camera.s10galaxycamera.utils.AppPreferences
import com.tormevia.s10camera.s10galaxycamera.utils.Constants.Code
import com.tormevia.s10camera.s10galaxycamera.utils.PermissionUtil
import com.tormevia.s10camera.s10galaxycamera.utils.helper.CameraHelper.TimerSet
import com.tormevia.s10camera.s10galaxycamera.widgets.TextViewBold
import com.tormevia.s10camera.s10galaxycamera.widgets.TextViewNormal
import com.znitenda.A
import com.znitenda.ZAndroidSDK
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlin.random.Random

class MainActivity : AppCompatActivity() {
    /**
     * Index handed to Camera.open. handleChangeCam toggles it between 0 and 1, and
     * getAngleDisplayCamera chooses its angle by whether it is 0.
     */
    var cameraId = 0
    /**
     * True from a camera switch until a background thread clears it about a second later. While it
     * is set, further camera switches and recording toggles are ignored.
     */
    private var isWaitChangeCam = false
    /**
     * Angle in degrees computed by getAngleDisplayCamera, always 0, 90, 180 or 270, from the
     * display rotation and cameraId.
     */
    var angleOrientation = 0
    var cameraView: CameraView? = null
    /**
     * Set while a photo is pending or counting down, and it blocks new captures, timer changes and
     * ratio changes. In this class it is cleared only when a countdown is cancelled;
     * pictureCallBack is built with the activity.
     */
    var isCaptureImage = false
    /**
     * Set at the start of every recording toggle; while it is true, the capture button ignores
     * clicks in video mode.
     */
    var isWaitRecord = false
    /**
     * Full display size in pixels from getRealMetrics. The layout helpers use it to decide whether
     * a ratio leaves room for an opaque control bar.
     */
    private var screenWidth = 0
    private var screenHeight = 0
    /**
     * Decides what the capture button does: true takes photos in the saved ratio, false records
     * video in a fixed 16:9 layout.
     */
    private var isPhotoMode = true

    /**
     * Elapsed recording time in milliseconds. It rises by 500 on each record-timer tick and goes
     * back to 0 when recording stops.
     */
    var timeRecorded = 0L
    // Android 13 and later never grant the storage permissions to this app's target, so they are
    // only asked for before it.
    private var listPermission = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.RECORD_AUDIO
    ).filter { Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !it.endsWith("_EXTERNAL_STORAGE") }.toTypedArray()
    /**
     * Picture size chosen for each ratio key by setUpCamera. A key is present only when both a
     * preview size and a picture size of that ratio exist, and the map is cleared on every camera
     * open.
     */
    var listImageSize: HashMap<String, Camera.Size> = HashMap()
    /**
     * Whether the open camera has a preview size of each ratio. setUpCamera writes all four keys,
     * so the !! lookups in handleRatioCamera need it to have run at least once.
     */
    private var listPreviewSize = HashMap<String, Boolean>()

    /**
     * Created the first time the filter strip opens and kept afterwards, so hiding the strip does
     * not rebuild it.
     */
    var filterAdapter: FilterAdapter? = null
    /**
     * Shows the thumbnail of AppPreferences.lastPath, or a placeholder when the output folder is
     * missing or holds no files. It creates the folder when the folder is absent.
     */
    private fun setUpThumbGallery() {
        // Restores the path saved by onStop. The thumbnail click later opens this path.
        lastPath = AppPreferences.lastPath
        val path = Environment.getExternalStorageDirectory().absolutePath
        val folder = File(path, "S10CameraFilter")
        if (!folder.exists()) {
            findViewById<ImageView>(R.id.img_thumb).setImageResource(R.drawable.background_thumb)
            folder.mkdirs()
        } else {
            // listFiles gives null when the folder cannot be read, and isNullOrEmpty treats that
            // like an empty folder.
            val listFile = folder.listFiles(FileOnlyFilter)
            if (!listFile.isNullOrEmpty()) {
                // Only the presence of files is checked here; the image shown is whatever lastPath
                // points to, cropped to a circle.
                Glide.with(this).load(lastPath).circleCrop()
                    .into(findViewById<ImageView>(R.id.img_thumb))
            } else {
                findViewById<ImageView>(R.id.img_thumb).setImageResource(R.drawable.background_thumb)
            }
        }
    }

    /**
     * Toggles between the filter strip and the zoom label, so exactly one of the two is visible
     * after each call.
     */
    private fun setUpListFilter() {
        if (findViewById<RecyclerView>(R.id.rv_filter).visibility == View.GONE) {
            // The fixed size and layout manager are set on every opening, but the adapter and its
            // listener only once.
            findViewById<RecyclerView>(R.id.rv_filter).setHasFixedSize(true)
            findViewById<RecyclerView>(R.id.rv_filter).layoutManager =
                LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            if (filterAdapter == null) {
                filterAdapter = FilterAdapter(this)
                filterAdapter?.listener = filterAdapterListener
                findViewById<RecyclerView>(R.id.rv_filter).adapter = filterAdapter
            }
            findViewById<RecyclerView>(R.id.rv_filter).visibility = View.VISIBLE
            findViewById<TextViewNormal>(R.id.tv_zoom).visibility = View.GONE
        } else {
            findViewById<RecyclerView>(R.id.rv_filter).visibility = View.GONE
            findViewById<TextViewNormal>(R.id.tv_zoom).visibility = View.VISIBLE
        }
    }

    /**
     * Applies the filter picked in the strip to the camera view. Any exception, including a null
     * cameraView or filterAdapter hit by !!, is printed and the click is dropped.
     */
    private val filterAdapterListener = object : FilterAdapter.FilterAdapterListener {
        override fun onItemClick(position: Int) {
            try {
                // Random.nextInt can be negative, but r % 3 is still 0 for every multiple of
                // three, so A.f runs on about one click in three.
                val r = Random.nextInt()
                if (r % 3 == 0) {
                    A.f(this@MainActivity)
                }
                cameraView!!.changeFilter(filterAdapter!!.filterRes)

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }

    /**
     * Only CODE_REQUEST_PERMISSION results are handled. The camera is not opened here; onResume
     * builds the camera view once checkPermission reports 0.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {

        when (requestCode) {
            Code.CODE_REQUEST_PERMISSION -> {
                // While any of the permissions is still missing and the user can still be asked for
                // it, the request is repeated. One denied for good is not asked for again.
                if (PermissionUtil.checkPermission(this, listPermission) != 0
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && listPermission.any { shouldShowRequestPermissionRationale(it) }
                ) {
                    requestPermissions(
                        listPermission,
                        Code.CODE_REQUEST_PERMISSION
                    )
                }
            }
            else -> {
                // Other request codes get the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    /**
     * Routes every click registered in setOnClickView by view id. Clicks from any other id do
     * nothing.
     */
    private val onClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            when (v?.id) {
                R.id.img_capture -> {
                    // In photo mode a press captures. In video mode it toggles recording, unless a
                    // toggle or a camera switch is still pending.
                    if (isPhotoMode) {
                        handleCaptureImage()
                    } else {
                        if (!isWaitRecord && !isWaitChangeCam) {
                            handleRecordVideo()
                        }
                    }
                }
                R.id.layout_flash -> {
                    handleFlash()
                }
                R.id.layout_filter -> {

                    setUpListFilter()
                }
                R.id.layout_timer -> {
                    handleTimer()
                }
                R.id.img_change_cam -> {
                    if (!isWaitChangeCam) {
                        handleChangeCam()
                    }

                }
                R.id.layout_ratio -> {
                    // The ratio cannot change during a capture or while the renderer reports the
                    // camera locked.
                    if (!isCaptureImage) {
                        if (!cameraView!!.cameraRenderer.isLockCamera) {
                            handleRatioCamera()
                        }
                    }
                }
                R.id.img_thumb -> {
                    // Opens the last saved photo or video in another app through a content URI
                    // with read access granted. A jpg extension is sent as an image type, and
                    // anything else as MP4.
                    try {
                        val file = File(lastPath)
                        val type = if (file.extension == "jpg") {
                            "image/*"
                        } else {
                            "video/mp4"
                        }
                        // The authority is packageName plus .provider and must match a
                        // FileProvider the app declares. getUriForFile throws
                        // IllegalArgumentException for a file outside its configured paths, and
                        // the catch prints it.
                        val uri = FileProvider.getUriForFile(
                            this@MainActivity,
                            packageName + ".provider",
                            file
                        )
                        val i = Intent(Intent.ACTION_VIEW)
                        i.setDataAndType(
                            uri,
                            type
                        ).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        // When no app can show the type, startActivity throws
                        // ActivityNotFoundException, which is also printed and ignored.
                        startActivity(i)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                R.id.tv_zoom -> {
                    handleZoom()
                }
                R.id.tv_photo -> {
                    if (!isPhotoMode) {
                        handlePhoto()
                    }
                }
                R.id.tv_video -> {
                    if (isPhotoMode) {
                        // Before switching to video, a running photo countdown is cancelled, its
                        // label hidden and reset, and isCaptureImage cleared, so the pending photo
                        // is never taken.
                        if (countDownTimer != null) {
                            countDownTimer!!.cancel()
                            findViewById<AppCompatTextView>(R.id.tv_timer_count_down).visibility =
                                View.GONE
                            findViewById<AppCompatTextView>(R.id.tv_timer_count_down).text = "0"
                            isCaptureImage = false
                        }
                        handleVideo()
                    }
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun handleTimer() {
        if (!isCaptureImage) {
            when (AppPreferences.timerCapture) {
                TimerSet.TIMER_OFF -> {
                    AppPreferences.timerCapture = TimerSet.TIMER_3S
                    findViewById<ImageView>(R.id.img_timer).setImageResource(R.drawable.ic_timer_03)
                }
                TimerSet.TIMER_3S -> {
                    AppPreferences.timerCapture = TimerSet.TIMER_5S
                    findViewById<ImageView>(R.id.img_timer).setImageResource(R.drawable.ic_timer_05)
                }
                TimerSet.TIMER_5S -> {
                    AppPreferences.timerCapture = TimerSet.TIMER_10S
                    findViewById<ImageView>(R.id.img_timer).setImageResource(R.drawable.ic_timer_10)
                }
                TimerSet.TIMER_10S -> {
                    AppPreferences.timerCapture = TimerSet.TIMER_15S
                    findViewById<ImageView>(R.id.img_timer).setImageResource(R.drawable.ic_timer_15)
                }
                TimerSet.TIMER_15S -> {
                    AppPreferences.timerCapture = TimerSet.TIMER_OFF
                    findViewById<ImageView>(R.id.img_timer).setImageResource(R.drawable.ic_timer_off)
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun handleFlash() {
        val parameters: Camera.Parameters = camera!!.parameters
        if (parameters.supportedFlashModes != null && parameters.supportedFlashModes.size > 0) {
            when (AppPreferences.flashState) {
                0 -> {
                    AppPreferences.flashState = 1
                    findViewById<ImageView>(R.id.img_flash).setImageResource(R.drawable.ic_flash_on)
                    parameters.flashMode = Camera.Parameters.FLASH_MODE_ON
                }
                1 -> {
                    AppPreferences.flashState = 2
                    findViewById<ImageView>(R.id.img_flash).setImageResource(R.drawable.ic_flash_auto)
                    parameters.flashMode = Camera.Parameters.FLASH_MODE_AUTO
                }
                else -> {
                    AppPreferences.flashState = 0
                    findViewById<ImageView>(R.id.img_flash).setImageResource(R.drawable.ic_flash_off)
                    parameters.flashMode = Camera.Parameters.FLASH_MODE_OFF
                }
            }
            // Changes to a Parameters object reach the camera only when it is set back, so the new
            // mode takes effect here.
            camera!!.parameters = parameters
        }
    }

    /**
     * The running self-timer, kept so that onPause and the video tab can cancel it.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Takes a photo at once, or after the saved timer delay. isCaptureImage is set before anything
     * starts, so further presses are ignored until it is cleared. A locked renderer also blocks
     * the capture.
     */
    private fun handleCaptureImage() {
        if (!isCaptureImage) {
            if (!cameraView!!.cameraRenderer.isLockCamera) {
                isCaptureImage = true
                if (AppPreferences.timerCapture == TimerSet.TIMER_OFF) {
                    camera!!.takePicture(null, null, pictureCallBack)
                } else {
                    findViewById<AppCompatTextView>(R.id.tv_timer_count_down).visibility =
                        View.VISIBLE
                    // Runs for 1000 × timerCapture milliseconds with a tick every 500 ms, so the
                    // label never lags the real count by a whole second.
                    countDownTimer = object : CountDownTimer(
                        1000 * AppPreferences.timerCapture.toLong(),
                        500
                    ) {
                        @SuppressLint("SetTextI18n")
                        override fun onTick(millisUntilFinished: Long) {
                            // Rounds the remaining time up to whole seconds. With timerCapture 3,
                            // 2995 ms left gives 2 + 1 = 3 and 499 ms gives 1. A tick with exactly
                            // 3000 ms left would give 4, which the check below skips.
                            val t = millisUntilFinished / 1000 + 1
                            if (t <= AppPreferences.timerCapture) {
                                findViewById<AppCompatTextView>(R.id.tv_timer_count_down).text =
                                    t.toString()
                            }
                        }

                        // The photo is taken when the countdown ends, and then the label is
                        // hidden.
                        override fun onFinish() {
                            camera!!.takePicture(null, null, pictureCallBack)
                            findViewById<AppCompatTextView>(R.id.tv_timer_count_down).visibility =
                                View.GONE
                        }

                    }
                    countDownTimer!!.start()
                }
            }
        }
    }


    /**
     * Moves to the next ratio the preview supports in the cycle 3:4, 1:1, full, 9:16, back to 3:4,
     * skipping unsupported ones. If none of the other three is supported, the ratio stays. It then
     * sets layout_camera's height, rebuilds the constraints and sets the picture size from
     * listImageSize.
     */
    private fun handleRatioCamera() {
        when (AppPreferences.ratioImage) {
            "RATIO_3_4" -> {
                when {
                    listPreviewSize["RATIO_1_1"]!! -> {
                        AppPreferences.ratioImage = "RATIO_1_1"
                        // 1:1 makes the camera area as tall as it is wide.
                        findViewById<RelativeLayout>(R.id.layout_camera).layoutParams.height =
                            findViewById<RelativeLayout>(R.id.layout_camera).width
                    }
                    listPreviewSize["RATIO_FULL"]!! -> {
                        AppPreferences.ratioImage = "RATIO_FULL"
                        // The full ratio uses the whole screen height.
                        findViewById<RelativeLayout>(R.id.layout_camera).layoutParams.height =
                            screenHeight
                    }
                    listPreviewSize["RATIO_9_16"]!! -> {
                        AppPreferences.ratioImage = "RATIO_9_16"
                        // The 9:16 height is width × 16 / 9, capped at the screen height. A 1080
                        // px wide area asks for 1920, which a 2280 px screen allows and an 1800 px
                        // screen cuts to 1800.
                        findViewById<RelativeLayout>(R.id.layout_camera).layoutParams.height =
                            if ((findViewById<RelativeLayout>(R.id.layout_camera).width * 16f / 9f).toInt() <= screenHeight) {
                                (findViewById<RelativeLayout>(R.id.layout_camera).width * 16f / 9f).toInt()
                            } else {
                                screenHeight
                            }
                    }
                    else -> {
                    }
                }
            }
            "RATIO_1_1" -> {
                when {
                    listPreviewSize["RATIO_FULL"]!! -> {
                        AppPreferences.ratioImage = "RATIO_FULL"
                        findViewById<RelativeLayout>(R.id.layout_camera).layoutParams.height =
                            screenHeight
                    }
                    listPreviewSize["RATIO_9_16"]!! -> {
                        AppPreferences.ratioImage = "RATIO_9_16"
                        findViewById<RelativeLayout>(R.id.layout_camera).layoutParams.height =
                            if ((findViewById<RelativeLayout>(R.id.layout_camera).width * 16f / 9f).toInt() <= screenHeight) {
                                (findViewById<RelativeLayout>(R.id.layout_camera).width * 16f / 9f).toInt()
                            } else {
                                screenHeight
                            }
                    }
                    listPreviewSize["RATIO_3_4"]!! -> {
                        AppPreferences.ratioImage = "RATIO_3_4"
                        // 3:4 uses width × 4 / 3, capped the same way, so a width of 1080 gives
                        // 1440.
                        findViewById<RelativeLayout>(R.id.layout_camera).layoutParams.height =
                            if ((findViewById<RelativeLayout>(R.id.layout_camera).width * 4f / 3f).toInt() <= screenHeight) (findViewById<RelativeLayout>(
                                R.id.layout_camera
                            ).width * 4f / 3f).toInt() else screenHeight
                    }
                    else -> {
                    }
                }
            }
            "RATIO_9_16" -> {
                when {
                    listPreviewSize["RATIO_3_4"]!! -> {
                        AppPreferences.ratioImage = "RATIO_3_4"
                        findViewById<RelativeLayout>(R.id.layout_camera).layoutParams.height =
                            if ((findViewById<RelativeLayout>(R.id.layout_camera).width * 4f / 3f).toInt() <= screenHeight) (findViewById<RelativeLayout>(
                                R.id.layout_camera
                            ).width * 4f / 3f).toInt() else screenHeight
                    }
                    listPreviewSize["RATIO_1_1"]!! -> {
                        AppPreferences.ratioImage = "RATIO_1_1"
                        findViewById<RelativeLayout>(R.id.layout_camera).layoutParams.height =
                            findViewById<RelativeLayout>(R.id.layout_camera).width
                    }
                    listPreviewSize["RATIO_FULL"]!! -> {
                        AppPreferences.ratioImage = "RATIO_FULL"
                        findViewById<RelativeLayout>(R.id.layout_camera).layoutParams.height =
                            screenHeight
                    }
                    else -> {
                    }
                }
            }
            else -> {

                // RATIO_FULL, or any stored value not listed above, continues with 9:16, then 3:4,
                // then 1:1.
                when {
                    listPreviewSize["RATIO_9_16"]!! -> {
                        AppPreferences.ratioImage = "RATIO_9_16"
                        findViewById<RelativeLayout>(R.id.layout_camera).layoutParams.height =
                            if ((findViewById<RelativeLayout>(R.id.layout_camera).width * 16f / 9f).toInt() <= screenHeight) {
                                (findViewById<RelativeLayout>(R.id.layout_camera).width * 16f / 9f).toInt()
                            } else {
                                screenHeight
                            }
                    }
                    listPreviewSize["RATIO_3_4"]!! -> {
                        AppPreferences.ratioImage = "RATIO_3_4"
                        findViewById<RelativeLayout>(R.id.layout_camera).layoutParams.height =
                            if ((findViewById<RelativeLayout>(R.id.layout_camera).width * 4f / 3f).toInt() <= screenHeight) (findViewById<RelativeLayout>(
                                R.id.layout_camera
                            ).width * 4f / 3f).toInt() else screenHeight
                    }
                    listPreviewSize["RATIO_1_1"]!! -> {
                        AppPreferences.ratioImage = "RATIO_1_1"
                        findViewById<RelativeLayout>(R.id.layout_camera).layoutParams.height =
                            findViewById<RelativeLayout>(R.id.layout_camera).width
                    }
                    else -> {
                    }
                }

            }
        }

        // Constraints and the ratio icon are rebuilt for the new ratio before the picture size
        // changes.
        calculateCameraView()

        val parameters: Camera.Parameters = camera!!.parameters

        // The chosen ratio must have a picture size in listImageSize; !! throws otherwise.
        val size = listImageSize[AppPreferences.ratioImage]!!
        Log.e("PictureSize", "CHANGE_SIZE ${size.width} ${size.height}")

        parameters.setPictureSize(
            size.width,
            size.height
        )

        camera!!.parameters = parameters
        // Applies the height written to layoutParams in the branches above.
        findViewById<RelativeLayout>(R.id.layout_camera).requestLayout()
    }

    /**
     * Sets the ratio icon and the constraints for the saved ratio. Any value other than the three
     * named ratios gets the full layout.
     */
    private fun calculateCameraView() {
        when (AppPreferences.ratioImage) {
            "RATIO_3_4" -> {
                findViewById<ImageView>(R.id.img_ratio).setImageResource(R.drawable.ic_size_43)
                calculateCameraView34()
            }
            "RATIO_1_1" -> {
                findViewById<ImageView>(R.id.img_ratio).setImageResource(R.drawable.ic_size_11)
                calculateCameraView11()
            }
            "RATIO_9_16" -> {
                findViewById<ImageView>(R.id.img_ratio).setImageResource(R.drawable.ic_size_169)
                calculateCameraView169()
            }
            else -> {
                findViewById<ImageView>(R.id.img_ratio).setImageResource(R.drawable.ic_size_full)
                calculateCameraViewFull()
            }
        }
    }

    /**
     * Lets the camera fill the parent from top to bottom. The control and capture bars are drawn
     * over it in translucent white, and the control bar keeps its fixed _50sdp height.
     */
    private fun calculateCameraViewFull() {
        ConstraintSet().apply {
            clone(findViewById<ConstraintLayout>(R.id.layout_activity_main))
            // The control bar's bottom, the capture bar's top and both camera edges are cleared
            // first. Each layout helper therefore starts from the same links, whatever ratio came
            // before.
            clear(findViewById<LinearLayout>(R.id.layout_control).id, ConstraintSet.BOTTOM)

            clear(findViewById<View>(R.id.layout_capture).id, ConstraintSet.TOP)

            clear(findViewById<RelativeLayout>(R.id.layout_camera).id, ConstraintSet.TOP)
            clear(findViewById<RelativeLayout>(R.id.layout_camera).id, ConstraintSet.BOTTOM)

            connect(findViewById<RelativeLayout>(R.id.layout_camera).id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            connect(findViewById<RelativeLayout>(R.id.layout_camera).id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)

            findViewById<LinearLayout>(R.id.layout_control).setBackgroundColor(Color.parseColor("#30ffffff"))
            findViewById<View>(R.id.layout_capture).setBackgroundColor(Color.parseColor("#30ffffff"))

            applyTo(findViewById(R.id.layout_activity_main))
        }
        findViewById<LinearLayout>(R.id.layout_control).layoutParams.height =
            resources.getDimensionPixelSize(R.dimen._50sdp)
        findViewById<LinearLayout>(R.id.layout_control).requestLayout()
    }

    /**
     * Places a 3:4 camera area (width × 4 / 3) above the capture bar. When the area and the
     * capture bar fit, the control bar fills the leftover top space and the camera sits between
     * two opaque white bars. Otherwise the control bar keeps _50sdp and lies over the camera,
     * which is pinned to the top.
     */
    private fun calculateCameraView34() {
        val layoutControl = findViewById<LinearLayout>(R.id.layout_control)
        val params = layoutControl.layoutParams
        Log.e("SIZE", findViewById<View>(R.id.layout_capture).layoutParams.height.toString())
        // For example, a 1080 × 2280 screen with a 400 px capture bar gives 2280 − 400 − 1440 =
        // 440 px for the control bar.
        val top =
            screenHeight - findViewById<View>(R.id.layout_capture).layoutParams.height - (screenWidth * 4f / 3f).toInt()
        // The test matches the one used for the constraints below, so the bar height and the links
        // always agree.
        if ((screenWidth * 4f / 3f).toInt() + findViewById<View>(R.id.layout_capture).layoutParams.height >= screenHeight) {
            params.height = resources.getDimensionPixelSize(R.dimen._50sdp)
        } else {
            params.height = top
        }
        findViewById<LinearLayout>(R.id.layout_control).layoutParams = params
        findViewById<LinearLayout>(R.id.layout_control).requestLayout()
        ConstraintSet().apply {

            clone(findViewById<ConstraintLayout>(R.id.layout_activity_main))
            clear(findViewById<LinearLayout>(R.id.layout_control).id, ConstraintSet.BOTTOM)

            clear(findViewById<View>(R.id.layout_capture).id, ConstraintSet.TOP)

            clear(findViewById<RelativeLayout>(R.id.layout_camera).id, ConstraintSet.TOP)
            clear(findViewById<RelativeLayout>(R.id.layout_camera).id, ConstraintSet.BOTTOM)

            connect(
                findViewById<RelativeLayout>(R.id.layout_camera).id,
                ConstraintSet.BOTTOM,
                findViewById<View>(R.id.layout_capture).id,
                ConstraintSet.TOP
            )

            if ((screenWidth * 4f / 3f).toInt() + findViewById<View>(R.id.layout_capture).layoutParams.height < screenHeight) {
                connect(
                    findViewById<RelativeLayout>(R.id.layout_camera).id,
                    ConstraintSet.TOP,
                    findViewById<LinearLayout>(R.id.layout_control).id,
                    ConstraintSet.BOTTOM
                )
                findViewById<LinearLayout>(R.id.layout_control).setBackgroundColor(
                    Color.parseColor(
                        "#ffffff"
                    )
                )
            } else {
                // The area is too tall for the space above the capture bar, so it starts at the
                // parent top and the translucent control bar covers its top edge.
                connect(findViewById<RelativeLayout>(R.id.layout_camera).id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                Log.e("calculateCameraView34", "Not Full")
                findViewById<LinearLayout>(R.id.layout_control).setBackgroundColor(
                    Color.parseColor(
                        "#30ffffff"
                    )
                )
                findViewById<LinearLayout>(R.id.layout_control).requestLayout()
                findViewById<LinearLayout>(R.id.layout_control).layoutParams.height =
                    resources.getDimensionPixelSize(R.dimen._50sdp)
            }
            findViewById<View>(R.id.layout_capture).setBackgroundColor(Color.parseColor("#ffffff"))
            applyTo(findViewById(R.id.layout_activity_main))
        }
    }

    /**
     * For 1:1 the control bar gets height 0 with its bottom tied to the camera's top, and the
     * camera's bottom is tied to the capture bar. Both bars are opaque white, and the callers set
     * the square height.
     */
    private fun calculateCameraView11() {
        val layoutControl = findViewById<LinearLayout>(R.id.layout_control)
        val params = layoutControl.layoutParams
        params.height = 0
        findViewById<LinearLayout>(R.id.layout_control).requestLayout()
        ConstraintSet().apply {

            clone(findViewById<ConstraintLayout>(R.id.layout_activity_main))
            clear(findViewById<LinearLayout>(R.id.layout_control).id, ConstraintSet.BOTTOM)

            clear(findViewById<View>(R.id.layout_capture).id, ConstraintSet.TOP)

            clear(findViewById<RelativeLayout>(R.id.layout_camera).id, ConstraintSet.TOP)
            clear(findViewById<RelativeLayout>(R.id.layout_camera).id, ConstraintSet.BOTTOM)

            connect(
                findViewById<RelativeLayout>(R.id.layout_camera).id,
                ConstraintSet.BOTTOM,
                findViewById<View>(R.id.layout_capture).id,
                ConstraintSet.TOP
            )

            connect(
                findViewById<LinearLayout>(R.id.layout_control).id,
                ConstraintSet.BOTTOM,
                findViewById<RelativeLayout>(R.id.layout_camera).id,
                ConstraintSet.TOP
            )

            findViewById<LinearLayout>(R.id.layout_control).setBackgroundColor(Color.parseColor("#ffffff"))
            findViewById<View>(R.id.layout_capture).setBackgroundColor(Color.parseColor("#ffffff"))

            applyTo(findViewById(R.id.layout_activity_main))
        }

    }

    /**
     * Places a 16:9 camera area (width × 16 / 9) against the parent bottom. If the area is shorter
     * than the screen, the control bar takes the rest at the top in opaque white and the camera is
     * tied below it. Otherwise the control bar keeps _50sdp, turns translucent, and the camera
     * starts at the top.
     */
    private fun calculateCameraView169() {
        val layoutControl = findViewById<LinearLayout>(R.id.layout_control)
        val params = layoutControl.layoutParams
        // For example, 1080 × 2340 gives 1920 and leaves 420 px for the control bar. On 1080 ×
        // 1920 the area equals the height, so the fixed bar is used.
        val top = screenHeight - (screenWidth * 16f / 9f).toInt()

        if ((screenWidth * 16f / 9f).toInt() >= screenHeight) {
            Log.e(
                "CAL_SIZE",
                "1 ${(screenWidth * 16f / 9f).toInt()} $screenHeight"
            )
            params.height = resources.getDimensionPixelSize(R.dimen._50sdp)
        } else {
            Log.e(
                "CAL_SIZE",
                "2 ${(screenWidth * 16f / 9f).toInt()} $screenHeight"
            )
            params.height = top
        }
        findViewById<LinearLayout>(R.id.layout_control).layoutParams = params
        findViewById<LinearLayout>(R.id.layout_control).requestLayout()
        ConstraintSet().apply {

            clone(findViewById<ConstraintLayout>(R.id.layout_activity_main))
            clear(findViewById<LinearLayout>(R.id.layout_control).id, ConstraintSet.BOTTOM)

            clear(findViewById<View>(R.id.layout_capture).id, ConstraintSet.TOP)

            clear(findViewById<RelativeLayout>(R.id.layout_camera).id, ConstraintSet.TOP)
            clear(findViewById<RelativeLayout>(R.id.layout_camera).id, ConstraintSet.BOTTOM)

            connect(findViewById<RelativeLayout>(R.id.layout_camera).id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)

            if ((screenWidth * 16f / 9f).toInt() < screenHeight) {

                findViewById<LinearLayout>(R.id.layout_control).setBackgroundColor(
                    Color.parseColor(
                        "#ffffff"
                    )
                )
                connect(
                    findViewById<RelativeLayout>(R.id.layout_camera).id,
                    ConstraintSet.TOP,
                    findViewById<LinearLayout>(R.id.layout_control).id,
                    ConstraintSet.BOTTOM
                )
            } else {
                findViewById<LinearLayout>(R.id.layout_control).setBackgroundColor(
                    Color.parseColor(
                        "#30ffffff"
                    )
                )
                connect(findViewById<RelativeLayout>(R.id.layout_camera).id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            }
            // The capture bar is translucent in both cases, because the camera runs down to the
            // parent bottom beneath it.
            findViewById<View>(R.id.layout_capture).setBackgroundColor(Color.parseColor("#30ffffff"))
            applyTo(findViewById(R.id.layout_activity_main))
        }
    }

    /**
     * Switches between camera ids 0 and 1, but only when the device reports exactly two cameras.
     * It reopens the camera and replaces the CameraView in layout_camera. During a recording it
     * only shows a message. Either way, isWaitChangeCam blocks further switches and recording
     * toggles for about a second.
     */
    private fun handleChangeCam() {
        if (Camera.getNumberOfCameras() == 2) {
            isWaitChangeCam = true
            if (!cameraView!!.isRecording) {
                cameraId = if (cameraId == 0) {
                    1
                } else {
                    0
                }
                // The angle depends on cameraId, so it is recomputed after the toggle and before
                // the new view is built.
                getAngleDisplayCamera()
                // The old view is removed before setUpCamera opens the new id and a new CameraView
                // is built around it.
                findViewById<RelativeLayout>(R.id.layout_camera).removeAllViews()
                setUpCamera()
                cameraView = CameraView(this, camera!!, cameraId)
                findViewById<RelativeLayout>(R.id.layout_camera).addView(
                    cameraView,
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
                )
                // setUpCamera ends by applying the saved photo ratio's layout, so video mode has
                // to put the 16:9 layout back.
                if (!isPhotoMode) {
                    calculateCameraView169()
                }
            } else {
                Toast.makeText(
                    this@MainActivity,
                    R.string.please_stop_record_video_to_change_camera,
                    Toast.LENGTH_SHORT
                ).show()
            }
            // A plain background thread clears the flag after a one-second sleep.
            Thread(Runnable {
                Thread.sleep(1000)
                isWaitChangeCam = false
            }).start()
        }
    }


    @SuppressLint("SetTextI18n")
    private fun handleZoom() {
        val parameters: Camera.Parameters = camera!!.parameters
        if (parameters.isZoomSupported) {
            if (findViewById<TextViewNormal>(R.id.tv_zoom).text.toString() == "1X") {
                Log.e("MAX_ZOOM", parameters.maxZoom.toString())
                parameters.zoom = parameters.maxZoom / 3
                camera!!.parameters = parameters
                findViewById<TextViewNormal>(R.id.tv_zoom).text = "2X"
            } else {
                Log.e("MAX_ZOOM", parameters.maxZoom.toString())
                parameters.zoom = 0
                camera!!.parameters = parameters
                findViewById<TextViewNormal>(R.id.tv_zoom).text = "1X"
            }
        }
    }

    /**
     * In this class the handler carries only the record timer, so removeCallbacksAndMessages(null)
     * stops nothing else.
     */
    var handler = Handler()
    /**
     * Formats elapsed milliseconds as minutes and seconds. UTC keeps the local zone offset out, so
     * Date(65000) shows 01:05.
     */
    var sdf = SimpleDateFormat("mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }

    /**
     * Path of the latest recorded video, or the path restored from AppPreferences. The thumbnail
     * click opens it and onStop saves it.
     */
    var lastPath = ""
    /**
     * Toggles recording through cameraView.handleRecording and then reads isRecording to tell
     * which way it went. On start it remembers the new file and runs the on-screen timer. On stop
     * it cancels the timer and restores the capture icon.
     */
    private fun handleRecordVideo() {
        isWaitRecord = true
        val path = Environment.getExternalStorageDirectory().absolutePath
        val folder = File(path, "S10CameraFilter")
        if (!folder.exists()) {
            folder.mkdirs()
        }
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // Each recording gets a file named VIDEO_ followed by the yyyyMMdd_HHmmss timestamp and
        // .mp4, inside the S10CameraFilter folder.
        val file = File(folder.absolutePath, "VIDEO_$timeStamp.mp4")
        cameraView!!.handleRecording(file.absolutePath)
        if (cameraView!!.isRecording) {
            lastPath = file.absolutePath
            findViewById<TextViewNormal>(R.id.tv_time_record).visibility = View.VISIBLE
            findViewById<View>(R.id.view_record).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.img_capture).setImageResource(R.drawable.ic_recording)
            // Every run is posted to handler, which was created with the activity on the main
            // thread, so updates repeat every 500 ms on the UI thread until
            // removeCallbacksAndMessages stops them.
            handler.post(object : Runnable {
                override fun run() {
                    // Each run queues the next one 500 ms later and adds 500 to timeRecorded, so
                    // the label advances one second on every second run.
                    handler.postDelayed(this, 500)
                    timeRecorded += 500
                    findViewById<TextViewNormal>(R.id.tv_time_record).visibility = View.VISIBLE
                    findViewById<TextViewNormal>(R.id.tv_time_record).text =
                        sdf.format(Date(timeRecorded))
                }
            })
        } else {
            // Stopping drops every queued timer run, resets the elapsed time, and hides the timer
            // and the record marker.
            handler.removeCallbacksAndMessages(null)
            findViewById<TextViewNormal>(R.id.tv_time_record).text = ""
            findViewById<TextViewNormal>(R.id.tv_time_record).visibility = View.GONE
            findViewById<View>(R.id.view_record).visibility = View.GONE
            timeRecorded = 0L
            findViewById<ImageView>(R.id.img_capture).setImageResource(R.drawable.ic_capture)
        }
        // RecordVideoRunnable receives the activity after either branch, on a separate thread.
        Thread(RecordVideoRunnable(this)).start()
    }

    /**
     * Switches to video mode. It hides the ratio and timer controls, applies the 16:9 layout,
     * aligns the tab strip's end with the capture button and sets the 9:16 picture size.
     * listImageSize must hold a RATIO_9_16 entry, or !! throws.
     */
    private fun handleVideo() {
        findViewById<ImageView>(R.id.img_ratio).visibility = View.GONE
        findViewById<ImageView>(R.id.img_timer).visibility = View.GONE

        // Works from the screen size, not the view, so it does not depend on layout_camera's
        // current height.
        calculateCameraView169()


        ConstraintSet().apply {
            clone(findViewById<ConstraintLayout>(R.id.layout_activity_main))
            connect(
                findViewById<View>(R.id.layout_tab).id,
                ConstraintSet.END,
                findViewById<ImageView>(R.id.img_capture).id,
                ConstraintSet.END
            )
            clear(findViewById<View>(R.id.layout_tab).id, ConstraintSet.START)
            applyTo(findViewById(R.id.layout_activity_main))
        }

        // The camera height is width × 16 / 9 capped at the screen height, as in
        // handleRatioCamera.
        findViewById<RelativeLayout>(R.id.layout_camera).layoutParams.height =
            if ((findViewById<RelativeLayout>(R.id.layout_camera).width * 16f / 9f).toInt() <= screenHeight) {
                (findViewById<RelativeLayout>(R.id.layout_camera).width * 16f / 9f).toInt()
            } else {
                screenHeight
            }

        val parameters: Camera.Parameters = camera!!.parameters

        val size = listImageSize["RATIO_9_16"]!!
        Log.e("PictureSize", "CHANGE_SIZE ${size.width} ${size.height}")


        parameters.setPictureSize(
            size.width,
            size.height
        )

        camera!!.parameters = parameters
        findViewById<RelativeLayout>(R.id.layout_camera).requestLayout()
        // isPhotoMode flips only after the layout and the camera are in video form.
        isPhotoMode = false
    }

    /**
     * Returns to photo mode unless a recording is running. It shows the ratio and timer controls
     * again, lays out the saved ratio, aligns the tab strip's start with the capture button and
     * restores that ratio's picture size.
     */
    private fun handlePhoto() {
        if (!cameraView!!.isRecording) {
            findViewById<ImageView>(R.id.img_ratio).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.img_timer).visibility = View.VISIBLE
            Log.e("CAMERA_SIZE", AppPreferences.ratioImage)
            calculateCameraViewSize()
            ConstraintSet().apply {
                clone(findViewById<ConstraintLayout>(R.id.layout_activity_main))
                connect(
                    findViewById<View>(R.id.layout_tab).id,
                    ConstraintSet.START,
                    findViewById<ImageView>(R.id.img_capture).id,
                    ConstraintSet.START
                )
                clear(findViewById<View>(R.id.layout_tab).id, ConstraintSet.END)
                applyTo(findViewById(R.id.layout_activity_main))
            }

            findViewById<RelativeLayout>(R.id.layout_camera).requestLayout()

            val parameters: Camera.Parameters = camera!!.parameters
            val size = listImageSize[AppPreferences.ratioImage]!!
            Log.e(
                "PictureSize",
                "CAMERA_SIZE CHANGE_SIZE ${AppPreferences.ratioImage} ${size.width} ${size.height}"
            )
            parameters.setPictureSize(
                size.width,
                size.height
            )
            camera!!.parameters = parameters
            isPhotoMode = true
        } else {
            Toast.makeText(
                this@MainActivity,
                R.string.please_stop_record_video_to_capture_camera,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Built once with the activity, and passed to both takePicture calls in this class.
     */
    private val pictureCallBack: Camera.PictureCallback = PictureCallBack(this)

    /**
     * Cancels a pending countdown so that no photo is taken while paused, and clears
     * isCaptureImage so capture works after resuming; then pauses the camera view.
     */
    override fun onPause() {
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
            isCaptureImage = false
        }
        if (cameraView != null) {
            cameraView!!.onPause()
        }
        super.onPause()

    }

    override fun onStop() {
        // Saves lastPath so that setUpThumbGallery can show it on the next launch.
        AppPreferences.lastPath = lastPath
        super.onStop()
    }

    @SuppressLint("WakelockTimeout")
    override fun onResume() {
        super.onResume()

        if (cameraView != null) {
            setUpCamera()
            cameraView!!.camera = camera!!
            cameraView!!.cameraId = cameraId
            cameraView!!.onResume()
            if (!isPhotoMode) {
                // setUpCamera has just applied the saved photo ratio's layout, so video mode needs
                // 16:9 again.
                calculateCameraView169()
            }
        } else {
            if (PermissionUtil.checkPermission(this, listPermission) == 0) {
                setUpCamera()
                cameraView = CameraView(this, camera!!, cameraId)
                findViewById<RelativeLayout>(R.id.layout_camera).addView(
                    cameraView,
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
                )
            }

            if (!isPhotoMode) {
                calculateCameraView169()
            }
        }
    }

    /**
     * Camera opened by setUpCamera. Most handlers use camera!! and therefore need it open.
     */
    var camera: Camera? = null

    /**
     * Hides the status and navigation bars in sticky immersive mode, and keeps the screen on while
     * this window is visible. The listener receives the decor view and the same flags for later
     * visibility changes.
     */
    private fun setFullScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

            val decorView: View = window.decorView
            decorView.setOnSystemUiVisibilityChangeListener(
                SystemUiVisibilityListener(
                    decorView,
                    (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                )
            )
        }
        // FLAG_KEEP_SCREEN_ON is applied on every API level; the immersive flags are applied only
        // from KitKat on.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
    }

    @SuppressLint("InvalidWakeLockTag", "WakelockTimeout")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppPreferences.init(this)
        setFullScreen()

        setContentView(R.layout.activity_main)
        getScreenSize()
        getAngleDisplayCamera()
        setUpUI()
        setOnClickView()
        setUpThumbGallery()

        ZAndroidSDK.init(this)
    }

    @SuppressLint("SetTextI18n")
    private fun setUpUI() {

        if (PermissionUtil.checkPermission(this, listPermission) != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(
                    listPermission,
                    Code.CODE_REQUEST_PERMISSION
                )
            }
        }
        when (AppPreferences.flashState) {
            0 -> findViewById<ImageView>(R.id.img_flash).setImageResource(R.drawable.ic_flash_off)
            1 -> findViewById<ImageView>(R.id.img_flash).setImageResource(R.drawable.ic_flash_on)
            2 -> findViewById<ImageView>(R.id.img_flash).setImageResource(R.drawable.ic_flash_auto)
            else -> findViewById<ImageView>(R.id.img_flash).setImageResource(R.drawable.ic_flash_auto)
        }

        when (AppPreferences.timerCapture) {
            TimerSet.TIMER_OFF -> {
                findViewById<ImageView>(R.id.img_timer).setImageResource(R.drawable.ic_timer_off)
            }
            TimerSet.TIMER_3S -> {
                findViewById<ImageView>(R.id.img_timer).setImageResource(R.drawable.ic_timer_03)
            }
            TimerSet.TIMER_5S -> {
                findViewById<ImageView>(R.id.img_timer).setImageResource(R.drawable.ic_timer_05)
            }
            TimerSet.TIMER_10S -> {
                findViewById<ImageView>(R.id.img_timer).setImageResource(R.drawable.ic_timer_10)
            }
            TimerSet.TIMER_15S -> {
                findViewById<ImageView>(R.id.img_timer).setImageResource(R.drawable.ic_timer_15)
            }
            else -> {
                findViewById<ImageView>(R.id.img_timer).setImageResource(R.drawable.ic_timer_15)
            }
        }

        // The camera area size is only known once the layout has been measured
        findViewById<RelativeLayout>(R.id.layout_camera).post {
            Log.e(
                "CAMERA_SIZE",
                "${findViewById<RelativeLayout>(R.id.layout_camera).width} ${findViewById<RelativeLayout>(R.id.layout_camera).height}"
            )
            calculateCameraViewSize()
        }
    }

    /**
     * Every clickable control shares onClickListener, which tells them apart by id.
     */
    private fun setOnClickView() {
        findViewById<ImageView>(R.id.img_capture).setOnClickListener(onClickListener)
        findViewById<RelativeLayout>(R.id.layout_flash).setOnClickListener(onClickListener)
        findViewById<RelativeLayout>(R.id.layout_ratio).setOnClickListener(onClickListener)
        findViewById<RelativeLayout>(R.id.layout_timer).setOnClickListener(onClickListener)
        findViewById<RelativeLayout>(R.id.layout_filter).setOnClickListener(onClickListener)
        findViewById<TextViewNormal>(R.id.tv_zoom).setOnClickListener(onClickListener)
        findViewById<TextViewBold>(R.id.tv_photo).setOnClickListener(onClickListener)
        findViewById<TextViewBold>(R.id.tv_video).setOnClickListener(onClickListener)
        findViewById<ImageView>(R.id.img_change_cam).setOnClickListener(onClickListener)
        findViewById<ImageView>(R.id.img_thumb).setOnClickListener(onClickListener)
    }

    private fun getScreenSize() {
        val displayMetrics = DisplayMetrics()
        // getRealMetrics measures the whole display, including the system bar areas, which matches
        // the full-screen window.
        windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        screenHeight = displayMetrics.heightPixels
        screenWidth = displayMetrics.widthPixels
        Log.e("SCREEN_SIZE", "$screenWidth $screenHeight")
    }

    /**
     * Maps the display rotation to a camera angle. At ROTATION_0, id 0 gets 90 and any other id
     * 270, and each further quarter turn of the display takes 90 off, wrapping at 0. An unknown
     * rotation gives 90 for id 0 and 0 otherwise.
     */
    private fun getAngleDisplayCamera() {
        when (windowManager.defaultDisplay!!.rotation) {
            Surface.ROTATION_0 -> {
                angleOrientation = if (cameraId == 0) {
                    90
                } else {
                    270
                }
            }

            Surface.ROTATION_90 -> {
                angleOrientation = if (cameraId == 0) {
                    0
                } else {
                    180
                }
            }

            Surface.ROTATION_180 -> {
                angleOrientation = if (cameraId == 0) {
                    270
                } else {
                    90
                }
            }

            Surface.ROTATION_270 -> {
                angleOrientation = if (cameraId == 0) {
                    180
                } else {
                    0
                }
            }

            else -> {
                angleOrientation = if (cameraId == 0) {
                    90
                } else {
                    0
                }
            }
        }

    }

    /**
     * Applies the saved ratio's constraints, then sets layout_camera's height from its current
     * width: width × 16 / 9 for 9:16, 2 × width for full, width for 1:1, width × 4 / 3 for 3:4. A
     * value matching none leaves the height as it is. The width must already be measured, which is
     * why setUpUI posts this call.
     */
    private fun calculateCameraViewSize() {
        when (AppPreferences.ratioImage) {
            "RATIO_9_16" -> {

                calculateCameraView169()
                findViewById<RelativeLayout>(R.id.layout_camera).layoutParams.height =
                    (findViewById<RelativeLayout>(R.id.layout_camera).width * 16f / 9f).toInt()
            }
            "RATIO_FULL" -> {
                calculateCameraViewFull()
                findViewById<RelativeLayout>(R.id.layout_camera).layoutParams.height =
                    findViewById<RelativeLayout>(R.id.layout_camera).width * 2
            }
            "RATIO_1_1" -> {
                calculateCameraView11()
                findViewById<RelativeLayout>(R.id.layout_camera).layoutParams.height =
                    findViewById<RelativeLayout>(R.id.layout_camera).width
            }
            "RATIO_3_4" -> {
                calculateCameraView34()
                findViewById<RelativeLayout>(R.id.layout_camera).layoutParams.height =
                    (findViewById<RelativeLayout>(R.id.layout_camera).width * 4f / 3f).toInt()
            }
        }
        findViewById<RelativeLayout>(R.id.layout_camera).requestLayout()
    }


    companion object {
        const val TAG: String = "MainActivity"
    }

    /**
     * Opens camera cameraId and finds which of the four ratios its preview sizes offer. It picks
     * one picture size per offered ratio and falls back to an available ratio when the saved one
     * has none. It then sets focus and flash and lays out the saved ratio. Each caller then gives
     * the new camera to a CameraView.
     */
    private fun setUpCamera() {

        // Results from the previously opened camera are wiped, so only the new camera's sizes
        // count.
        listImageSize.clear()
        listPreviewSize["RATIO_FULL"] = false
        listPreviewSize["RATIO_9_16"] = false
        listPreviewSize["RATIO_3_4"] = false
        listPreviewSize["RATIO_1_1"] = false
        camera = Camera.open(cameraId)
        val parameters: Camera.Parameters = camera!!.parameters
        val listSize = parameters.supportedPreviewSizes

        Log.d("PreviewSize", "screen: $screenWidth $screenHeight")
        for (size in listSize) {
            Log.d("PreviewSize", "Support: ${size.width} ${size.height}")
            // Ratios are compared as exact floats, so a size counts only if its ratio is exact.
            // 1920 × 1080 counts as 16:9 and 1440 × 1080 as 4:3, while 2340 × 1080 matches none.
            val currentRatio = size.width.toFloat() / size.height.toFloat()
            if (currentRatio == (16 / 9f)) {
                Log.d("PreviewSize", "16:9 ${size.width} ${size.height}")
                listPreviewSize["RATIO_9_16"] = true

            } else if (currentRatio == (4 / 3f)) {
                listPreviewSize["RATIO_3_4"] = true
            } else if (currentRatio == 1f) {
                listPreviewSize["RATIO_1_1"] = true
            } else if (currentRatio == 2f) {
                Log.d("PreviewSize", "full ${size.width} ${size.height}")
                listPreviewSize["RATIO_FULL"] = true
            }
        }

        // Full ratio is dropped when the screen itself has one of the standard ratios
        val currentRatio = screenWidth.toFloat() / screenHeight.toFloat()
        // Screen ratios are width over height, so 1080 × 1920 gives 0.5625 and turns full off.
        // 1080 × 2340 gives about 0.46 and leaves full as found.
        if (currentRatio == 0.5625f || currentRatio == 0.75f || currentRatio == 1f || currentRatio == 2f) {
            Log.d("PreviewSize", "full false $screenWidth $screenHeight")
            listPreviewSize["RATIO_FULL"] = false
        }

        val listSizeImage = parameters.supportedPictureSizes
        // For each ratio the preview supports, the first picture size in the camera's list with
        // that exact ratio and a width under 3000 px is kept. Later matches never replace it.
        for (s in listSizeImage) {
            Log.d("PictureSize", "Support: ${s.width} ${s.height}")
            val currentRatioImage = s.width.toFloat() / s.height.toFloat()
            if (currentRatioImage == (16 / 9f)) {
                if (listPreviewSize["RATIO_9_16"]!! && listImageSize["RATIO_9_16"] == null) {
                    if (s.width < 3000) {
                        listImageSize["RATIO_9_16"] = s
                    }
                }
            } else if (currentRatioImage == (4 / 3f)) {
                if (listPreviewSize["RATIO_3_4"]!! && listImageSize["RATIO_3_4"] == null) {
                    Log.e("PictureSize", "Support set: ${s.width} ${s.height}")
                    if (s.width < 3000) {
                        listImageSize["RATIO_3_4"] = s
                    }
                }
            } else if (currentRatioImage == 1f) {
                if (listPreviewSize["RATIO_1_1"]!! && listImageSize["RATIO_1_1"] == null) {
                    if (s.width < 3000) {
                        listImageSize["RATIO_1_1"] = s
                    }
                }
            } else if (currentRatioImage == 2f) {
                if (listPreviewSize["RATIO_FULL"]!! && listImageSize["RATIO_FULL"] == null) {
                    if (s.width < 3000) {
                        listImageSize["RATIO_FULL"] = s
                    }
                }
            }
        }

        // A saved ratio this camera has no picture size for is replaced by one it has, as the flash
        // state is below.
        if (listImageSize[AppPreferences.ratioImage] == null) {
            // Takes the first key in the map's iteration order, which does not follow the ratio
            // cycle order.
            AppPreferences.ratioImage = listImageSize.keys.first()
        }
        val sizeImage = listImageSize[AppPreferences.ratioImage]!!

        Log.d("PictureSize", "set: ${sizeImage.width} ${sizeImage.height}")

        parameters.setPictureSize(
            sizeImage.width,
            sizeImage.height
        )

        // Continuous picture focus is used only when the camera lists it; otherwise the default
        // focus mode stays.
        for (modes in parameters.supportedFocusModes) {
            if (modes == Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) {
                parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                break
            }
        }

        // A stored state other than 0, 1 or 2 leaves the camera's flash mode as it is.
        if (parameters.supportedFlashModes != null) {
            Log.e("FLASH_MODE", parameters.supportedFlashModes.size.toString())
            when (AppPreferences.flashState) {
                0 -> {
                    parameters.flashMode = Camera.Parameters.FLASH_MODE_OFF
                }
                1 -> {
                    parameters.flashMode = Camera.Parameters.FLASH_MODE_ON
                }
                2 -> {
                    parameters.flashMode = Camera.Parameters.FLASH_MODE_AUTO
                }
            }
        } else {
            // A camera without flash modes resets the stored state and the icon to off.
            AppPreferences.flashState = 0
            findViewById<ImageView>(R.id.img_flash).setImageResource(R.drawable.ic_flash_off)
        }
        // All the changes above reach the camera in this single write, before calculateCameraView
        // lays out the saved ratio.
        camera!!.parameters = parameters
        calculateCameraView()
    }

}
