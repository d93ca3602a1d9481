/*
 * Draws live camera frames, or a still bitmap in capture mode, onto a GLSurfaceView, and feeds the
 * same camera texture to a video encoder. On each new surface, onSurfaceCreated creates the
 * external texture, the SurfaceTexture and the programs, and attaches the camera. onSurfaceChanged
 * then sets the viewport and projection and picks a preview size. Each camera frame raises
 * isUpdateSfTexture under a lock and requests a render. onDrawFrame latches the frame, advances
 * the recording state machine that changeRecordingState requests, and draws.
 */
package com.tormevia.s10camera.s10galaxycamera.gl.renderer

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.net.Uri
import android.opengl.EGL14
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.opengl.Matrix
import android.os.Environment
import android.util.Log
import com.tormevia.s10camera.s10galaxycamera.R
import com.tormevia.s10camera.s10galaxycamera.gl.CameraView
import com.tormevia.s10camera.s10galaxycamera.gl.capture.video.TextureMovieEncoder
import com.tormevia.s10camera.s10galaxycamera.gl.objects.CameraObject
import com.tormevia.s10camera.s10galaxycamera.gl.objects.ImageObject
import com.tormevia.s10camera.s10galaxycamera.gl.programs.CameraProgram
import com.tormevia.s10camera.s10galaxycamera.gl.programs.ImageProgram
import com.tormevia.s10camera.s10galaxycamera.utils.helper.CameraHelper.Record
import java.io.File
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * One object is both the renderer and the frame listener, so frames it receives are drawn by
 * itself; cameraView supplies the camera, context, camera id and requestRender.
 */
class CameraRenderer(private var cameraView: CameraView) : GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    /**
     * Wraps textureIds[0]; created in onSurfaceCreated and released in close.
     */
    private var surfaceTexture: SurfaceTexture? = null

    private var cameraProgram: CameraProgram? = null
    private var cameraObject: CameraObject? = null

    private var imageProgram: ImageProgram? = null
    private var imageObject: ImageObject? = null

    /**
     * textureIds holds one external OES texture that receives camera frames; textureImageIds holds
     * one 2D texture with bitmapCapture.
     */
    private var textureIds: IntArray? = null
    private var textureImageIds: IntArray? = null

    /**
     * projectionMatrix is set per surface size; viewMatrix is rebuilt every frame from eyeZ.
     */
    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)

    /**
     * Set true only while onSurfaceChanged stops and restarts the preview.
     */
    var isLockCamera = false
    /**
     * When true, new camera frames are not latched, camera setup is skipped and the still bitmap
     * is drawn instead of the preview.
     */
    var isCapture = false

    /**
     * The setter uploads the bitmap into a GL texture at once, so it needs the renderer's GL
     * context to be current. Assigning null stores null first and then throws
     * NullPointerException.
     */
    var bitmapCapture: Bitmap? = null
        set(bitmapCapture) {
            field = bitmapCapture
            bitmapCapture?.let {
                loadTextureFromBitmap(it)
            } ?: run {
                throw NullPointerException()
            }
        }

    private var screenWidth = 0
    private var screenHeight = 0

    /**
     * Raw resource of the filter fragment shader. The preview uses a new value on the next frame
     * because loadCameraData rebuilds the program each frame, and a running recording is told
     * through updateFilter.
     */
    var resFilter: Int = R.raw.camera_fragment_filter
    set(resFilter) {
        field = resFilter
        if (isRecordingEnabled) {
            videoEncoder.updateFilter(resFilter)
        }
    }
    /**
     * Written by onFrameAvailable and cleared by renderCameraData, both under synchronized(this).
     */
    var isUpdateSfTexture = false
    private var isRecordingEnabled = false
    private var recordingStatus: Int = 0
    private var videoEncoder: TextureMovieEncoder = TextureMovieEncoder(cameraView.context)
    /**
     * Output path of the recording; the media scan broadcast on stop reuses it.
     */
    private var fileName: String = ""

    companion object {
        const val MAX_COORD_Y = 1f
        /**
         * Half-width of the drawn quad in view units, equal to width / height; shared by every
         * instance because it lives in the companion.
         */
        var MAX_COORD_X = 1f
        var fovY = -90f
        private var eyeZ = -1f
    }

    init {
        recordingStatus = -1
    }

    override fun onDrawFrame(gl: GL10?) {
        // Eye at (0, 0, eyeZ) looking at the origin with +Y up.
        Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, eyeZ, 0f, 0f, 0f, 0f, 1f, 0f)

        renderCameraData(gl)
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        this.screenWidth = width
        this.screenHeight = height

        GLES20.glViewport(0, 0, screenWidth, screenHeight)
        // Near plane 1 and far plane 100 with the surface's width / height as aspect; the eye sits
        // 1 unit from the quad at z = 0.
        Matrix.perspectiveM(projectionMatrix, 0, CameraRenderer.fovY, screenWidth.toFloat() / screenHeight, 1f, 100f)

        // For a 1080 × 2220 surface this is 1080 / 2220 ≈ 0.486, so the quad spans x from -0.486
        // to 0.486.
        MAX_COORD_X = screenWidth.toFloat() / screenHeight * MAX_COORD_Y

        Log.e("PREVIEW_SIZE", "Surface $screenWidth $screenHeight")

        // The preview is stopped, resized and restarted only in preview mode; in capture mode the
        // camera is left alone.
        if (!isCapture) {
            isLockCamera = true
            cameraView.camera.stopPreview()


            val params = cameraView.camera.parameters
            val listSize = params.supportedPreviewSizes
            if (listSize.size > 0) {
                // Look for a preview size whose aspect ratio matches the surface
                var i = 0
                // Preview sizes are compared as width / height against the surface's height /
                // width, both truncated to hundredths. A 1080 × 2160 surface gives 200, so a 1920
                // × 960 size (200) matches. The first match wins.
                while (i < listSize.size) {
                    if ((listSize[i].width.toFloat() / listSize[i].height * 100f).toInt()
                            == (screenHeight.toFloat() / screenWidth * 100f).toInt()) {
                        break
                    }
                    i++
                }
                var w = 0
                var h = 0
                Log.e("PREVIEW_SIZE", "Surface 2 $screenWidth $screenHeight")
                // No match: w and h take the surface size, so setPreviewSize receives
                // (screenHeight, screenWidth), e.g. (2160, 1080).
                if (i == listSize.size) {
                    w = screenWidth
                    h = screenHeight
                } else {
                    // Swapped here and swapped back in setPreviewSize, so a match is set with its
                    // own width and height, e.g. (1920, 960).
                    w = listSize[i].height
                    h = listSize[i].width
                }
                Log.e("PREVIEW_SIZE", "Surface 3 $screenWidth $screenHeight")
                Log.e("PREVIEW_SIZE", "$i $h $w")
                params.setPreviewSize(h, w)
            }
            // A rejected parameter set is only printed, and the preview restarts regardless.
            try {
                cameraView.camera.parameters = params
            } catch (e: Exception) {
                e.printStackTrace()
            }
            cameraView.camera.startPreview()
            isLockCamera = false
        }
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // Asking the encoder lets a recording that outlived the old surface be rebound instead of
        // restarted.
        isRecordingEnabled = videoEncoder.isRecording()
        // RECORDING_RESUMED means a recording survived surface recreation and must be rebound to
        // the new EGL context. RECORDING_OFF means idle, and RECORDING_ON (set in renderCameraData)
        // means actively encoding. The init value of -1 is replaced here before any frame is drawn.
        recordingStatus = if (isRecordingEnabled) {
            Record.RECORDING_RESUMED
        } else {
            Record.RECORDING_OFF
        }
        // Seeds the size from the display until onSurfaceChanged reports the real surface size.
        val displayMetrics = cameraView.context.resources.displayMetrics
        screenWidth = displayMetrics.widthPixels
        screenHeight = displayMetrics.heightPixels

        // Must come before the SurfaceTexture is built, since that wraps textureIds[0].
        initTextureIds()

        cameraObject = CameraObject()
        imageProgram = ImageProgram(cameraView.context, R.raw.image_vertex_shader, resFilter)
        imageObject = ImageObject()

        val surfaceTextureId = textureIds!![0]
        surfaceTexture = SurfaceTexture(surfaceTextureId)
        surfaceTexture!!.setOnFrameAvailableListener(this)

        // Camera errors while attaching the texture are swallowed, so the preview then stays blank
        // without any log.
        if (!isCapture) {
            try {
                cameraView.camera.setDisplayOrientation(0)
                cameraView.camera.setPreviewTexture(surfaceTexture)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Onlyjust flags the frame; the latch happens in renderCameraData because updateTexImage needs
     * the GL context.
     */
    override fun onFrameAvailable(surfaceTexture: SurfaceTexture?) {
        if (!isCapture) {
            synchronized(this) { isUpdateSfTexture = true }

            cameraView.requestRender()
        }
    }

    private fun loadCameraData() {
        var frontMain = R.raw.camera_fragment_main_front
        // Camera id 0 uses the main fragment shader; any other id uses the front variant.
        if (cameraView.cameraId == 0) {
            frontMain = R.raw.camera_fragment_main

        }
        cameraProgram = CameraProgram(cameraView.context, R.raw.camera_vertex_shader, resFilter, frontMain)
    }

    private fun renderCameraData(gl: GL10?) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        if (!isCapture) {
            synchronized(this) {
                if (isUpdateSfTexture) {
                    // Pulls the newest camera image into textureIds[0]; the flag keeps it to one
                    // latch per frame that arrived.
                    surfaceTexture!!.updateTexImage()
                    isUpdateSfTexture = false
                }
            }

            if (isRecordingEnabled) {
                // This is the start transition (off to on) or the rebind transition (resumed to on).
                // While on, nothing happens here, and frames are fed below.
                when (recordingStatus) {
                    Record.RECORDING_OFF -> {
                        // These values are read and only logged. The encoder is configured with
                        // the surface size. A camera without separate video sizes records at its
                        // preview sizes.
                        val videoSizes = cameraView.camera.parameters.let { it.supportedVideoSizes ?: it.supportedPreviewSizes }
                        val width: Int = videoSizes[0].height
                        val height: Int = videoSizes[0].width

                        Log.e("VIDEO_SIZE", "$width $height")
                        val videoOutFile = File(fileName)

                        // 1000000 * 8 gives 8,000,000 bits per second. The current EGL context is
                        // passed so the encoder can share this renderer's texture.
                        videoEncoder.startRecording(
                                TextureMovieEncoder.EncoderConfig(
                                        videoOutFile, screenWidth, screenHeight, 1000000 * 8, EGL14.eglGetCurrentContext()), resFilter)
                        recordingStatus = Record.RECORDING_ON
                    }
                    Record.RECORDING_RESUMED -> {
                        videoEncoder.updateSharedContext(EGL14.eglGetCurrentContext(), resFilter)
                        recordingStatus = Record.RECORDING_ON
                    }
                    else -> {
                    }
                }
            } else {
                when (recordingStatus) {
                    // Stopping covers both active and resumed recordings, then asks the media
                    // scanner to index the finished file.
                    Record.RECORDING_ON, Record.RECORDING_RESUMED -> {
                        videoEncoder.stopRecording()
                        cameraView.context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(File(fileName))))
                        recordingStatus = Record.RECORDING_OFF
                    }
                    else -> {
                    }
                }
            }

            val matrixTempture = FloatArray(16)
            Matrix.setIdentityM(matrixTempture, 0)
            Log.e("SURFACE_GL", "$screenWidth $screenHeight")

            if (cameraView.cameraId == 0) {
                // Z is scaled by 0, flattening the quad onto z = 0; cameras other than 0 get a
                // negative X scale, mirroring the picture horizontally.
                Matrix.scaleM(matrixTempture, 0, MAX_COORD_X, MAX_COORD_Y, 0f)

            } else {
                Matrix.scaleM(matrixTempture, 0, -MAX_COORD_X, MAX_COORD_Y, 0f)
            }

            val matrixFinal = FloatArray(16)
            Matrix.multiplyMM(matrixFinal, 0, viewMatrix, 0, matrixTempture, 0)
            // The right operand is a copy, since multiplyMM's result must not overlap its operands.
            // The result is projection × view × scale.
            Matrix.multiplyMM(matrixFinal, 0, projectionMatrix, 0, matrixFinal.clone(), 0)
            loadCameraData()
            Log.e("ONDRAW", resFilter.toString())
            cameraProgram!!.useProgram()
            cameraProgram!!.setUniform(matrixFinal, textureIds!![0])
            cameraObject!!.bindData(cameraProgram!!)
            cameraObject!!.draw()

            // The encoder receives the texture id and the SurfaceTexture on every preview frame,
            // recording or not.
            videoEncoder.setTextureId(textureIds!![0])
            videoEncoder.frameAvailable(surfaceTexture)
        } else {
            drawImageCapture()
        }
    }

    private fun drawImageCapture() {
        Log.e("CAPTURE_IMAGE", "DRAW " + textureIds!![0] + " " + textureImageIds!![0] + " " + MAX_COORD_X + " " + MAX_COORD_Y)
        val matrixTempture = FloatArray(16)
        Matrix.setIdentityM(matrixTempture, 0)
        // Unlike the preview, the still is flipped vertically and never mirrored, whichever camera
        // took it.
        Matrix.scaleM(matrixTempture, 0, MAX_COORD_X, -1f, 0f)
        val matrixFinal = FloatArray(16)
        Matrix.multiplyMM(matrixFinal, 0, viewMatrix, 0, matrixTempture, 0)
        Matrix.multiplyMM(matrixFinal, 0, projectionMatrix, 0, matrixFinal.clone(), 0)
        imageProgram!!.useProgram()
        imageProgram!!.setUniforms(matrixFinal, textureImageIds!![0])
        imageObject!!.bindData(imageProgram!!)
        imageObject!!.draw()
    }

    private fun initTextureIds() {
        textureIds = IntArray(1)
        // An external OES texture is the kind a SurfaceTexture needs as its target.
        GLES20.glGenTextures(1, textureIds, 0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds!![0])

        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    private fun deleteTextureIds() {
        GLES20.glDeleteTextures(1, textureIds, 0)
    }

    private fun loadTextureFromBitmap(bitmap: Bitmap) {
        // A picture set before replaces the texture it was loaded into.
        textureImageIds?.let { GLES20.glDeleteTextures(1, it, 0) }
        textureImageIds = IntArray(1)
        GLES20.glGenTextures(1, textureImageIds, 0)
        if (textureImageIds!![0] == 0) {
            return
        }
        val options = BitmapFactory.Options()
        options.inScaled = false
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureImageIds!![0])
        // The minifying filter samples mipmaps, which is why glGenerateMipmap follows the upload.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D)
        // Unbinding keeps later 2D calls from changing this texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        Log.e("CAPTURE_IMAGE", textureImageIds!![0].toString())
    }

    /**
     * Frees the GL objects, so it must run with the renderer's context current; surfaceTexture!!
     * throws if onSurfaceCreated never ran.
     */
    fun close() {
        isUpdateSfTexture = false
        surfaceTexture!!.release()
        deleteTextureIds()
        textureImageIds?.let { GLES20.glDeleteTextures(1, it, 0) }
    }

    /**
     * Only records the request; the encoder is started or stopped on the next preview frame in
     * renderCameraData. fileName is kept on stop so the scan broadcast names the recorded file.
     */
    fun changeRecordingState(isRecording: Boolean, fileName: String) {
        if (isRecording) {
            this.fileName = fileName
        }
        isRecordingEnabled = isRecording
    }
}
