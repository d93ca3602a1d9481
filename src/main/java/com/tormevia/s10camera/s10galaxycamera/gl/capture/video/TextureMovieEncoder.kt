package com.tormevia.s10camera.s10galaxycamera.gl.capture.video

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.opengl.Matrix
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import com.tormevia.s10camera.s10galaxycamera.R
import com.tormevia.s10camera.s10galaxycamera.gl.objects.CameraObject
import com.tormevia.s10camera.s10galaxycamera.gl.programs.CameraProgram
import com.tormevia.s10camera.s10galaxycamera.screens.MainActivity
import java.io.File

/**
 * Records the renderer's camera texture into an H.264 MP4 (no sound). Everything but the calls'
 * hand-off runs on an encoder thread of its own, which draws each frame with an EGL context shared
 * with the renderer's into the codec's input surface, and drains the codec into a muxer.
 */
class TextureMovieEncoder(private val context: Context) {

    /**
     * Read only in prepareEncoder. eglContext is the renderer's context, which the encoder's
     * context shares so that textureId names the same texture on both threads.
     */
    class EncoderConfig(
            val outputFile: File,
            val width: Int,
            val height: Int,
            val bitRate: Int,
            val eglContext: EGLContext?
    )

    /**
     * The encoder thread's handler; set from start to stop, so it also tells whether recording.
     */
    @Volatile
    private var handler: Handler? = null
    /**
     * The renderer's thread writes this and drawFrame reads it on the encoder thread, so a write
     * must be visible across threads.
     */
    @Volatile
    private var textureId = 0

    // Only touched on the encoder thread.
    private lateinit var config: EncoderConfig
    /**
     * Both are set in prepareEncoder, which is always the first task on the encoder thread, so
     * every later task finds them initialised.
     */
    private lateinit var codec: MediaCodec
    private lateinit var muxer: MediaMuxer
    /**
     * Made by the codec before it starts. The EGL window surface draws into it, so it must outlive
     * that surface.
     */
    private var inputSurface: Surface? = null
    /**
     * Stays -1 until the codec reports its output format and the track is added.
     */
    private var trackIndex = -1
    /**
     * Samples that arrive before the muxer starts are dropped, and stop() is only called on a
     * muxer that was started.
     */
    private var isMuxerStarted = false
    private val bufferInfo = MediaCodec.BufferInfo()
    private var eglDisplay: EGLDisplay? = null
    private var eglContext: EGLContext? = null
    private var eglSurface: EGLSurface? = null
    private var resFilter = 0
    private var cameraProgram: CameraProgram? = null
    private var cameraObject: CameraObject? = null

    /**
     * Turns false as soon as stopRecording runs, even though the encoder thread is still finishing
     * the file.
     */
    fun isRecording(): Boolean {
        return handler != null
    }

    /**
     * Each call starts a new encoder thread. The handler is assigned only after prepareEncoder is
     * posted to it, so no frame or update can be queued ahead of the set-up.
     */
    fun startRecording(config: EncoderConfig, resFilter: Int) {
        val thread = HandlerThread("TextureMovieEncoder")
        thread.start()
        handler = Handler(thread.looper).apply {
            post { prepareEncoder(config, resFilter) }
        }
    }

    fun stopRecording() {
        val encoderHandler = handler ?: return
        // Clearing the handler first stops frameAvailable and the update calls from posting
        // anything more. Frames already queued still draw before the end of the stream.
        handler = null
        encoderHandler.post {
            drainEncoder(true)
            releaseEncoder()
            // quitSafely lets this task finish before the looper ends.
            encoderHandler.looper.quitSafely()
        }
    }

    /**
     * The renderer's EGL context was recreated: draw from a context shared with the new one.
     */
    fun updateSharedContext(eglContext: EGLContext?, resFilter: Int) {
        // Does nothing when not recording. The old surface must be destroyed before setUpEgl makes
        // a new one on the same inputSurface.
        handler?.post {
            releaseEgl()
            this.resFilter = resFilter
            setUpEgl(eglContext)
        }
    }

    fun updateFilter(resFilter: Int) {
        handler?.post {
            this.resFilter = resFilter
            // Dropping the program makes the next drawFrame build it again with the new filter
            // part.
            cameraProgram = null
        }
    }

    fun setTextureId(id: Int) {
        textureId = id
    }

    /**
     * Encodes the texture's current frame, stamped with the camera's time, while recording.
     */
    fun frameAvailable(surfaceTexture: SurfaceTexture?) {
        val encoderHandler = handler ?: return
        // The timestamp is read on the caller's thread at the call, before the next frame replaces
        // it. A null surface texture drops the frame.
        val timestamp = surfaceTexture?.timestamp ?: return
        encoderHandler.post { drawFrame(timestamp) }
    }

    private fun prepareEncoder(config: EncoderConfig, resFilter: Int) {
        this.config = config
        this.resFilter = resFilter
        val format = MediaFormat.createVideoFormat(MIME_TYPE, config.width, config.height)
        // Input comes through a Surface rather than byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitRate)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
        // Asks for a key frame every 1 second; at 30 fps that is one every 30 frames.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL)
        codec = MediaCodec.createEncoderByType(MIME_TYPE)
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        // MediaCodec allows this call only after configure and before start.
        inputSurface = codec.createInputSurface()
        codec.start()
        // The muxer is not started here. It starts in drainEncoder once the codec's output format
        // is known.
        muxer = MediaMuxer(config.outputFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        trackIndex = -1
        isMuxerStarted = false
        setUpEgl(config.eglContext)
    }

    /**
     * Needs inputSurface to exist already. The context is made current on this thread, so all of
     * this encoder's GL calls must stay on the encoder thread.
     */
    private fun setUpEgl(sharedContext: EGLContext?) {
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        // Major version goes to index 0 and minor to index 1.
        EGL14.eglInitialize(display, version, 0, version, 1)
        val configs = arrayOfNulls<EGLConfig>(1)
        // A codec input surface can only be drawn to through a config that is marked recordable.
        EGL14.eglChooseConfig(display, intArrayOf(
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        ), 0, configs, 0, configs.size, IntArray(1), 0)
        eglContext = EGL14.eglCreateContext(display, configs[0], sharedContext,
                intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], inputSurface,
                intArrayOf(EGL14.EGL_NONE), 0)
        EGL14.eglMakeCurrent(display, eglSurface, eglSurface, eglContext)
        eglDisplay = display
        cameraObject = CameraObject()
    }

    /**
     * Draining first frees codec output buffers before a new frame is queued. The program is built
     * lazily after any reset.
     */
    private fun drawFrame(timestamp: Long) {
        drainEncoder(false)
        val isBack = (context as MainActivity).cameraId == 0
        val program = cameraProgram ?: CameraProgram(context, R.raw.camera_vertex_shader, resFilter,
                if (isBack) R.raw.camera_fragment_main else R.raw.camera_fragment_main_front).also { cameraProgram = it }
        // The quad is flipped vertically, and mirrored for a camera other than 0, to come out as the
        // renderer shows it.
        val matrix = FloatArray(16)
        Matrix.setIdentityM(matrix, 0)
        // The front camera gets (-1, -1, 1), so a vertex at (x, y) lands at (-x, -y); camera 0
        // gets (1, -1, 1).
        Matrix.scaleM(matrix, 0, if (isBack) 1f else -1f, -1f, 1f)
        GLES20.glViewport(0, 0, config.width, config.height)
        program.useProgram()
        program.setUniform(matrix, textureId)
        cameraObject!!.bindData(program)
        cameraObject!!.draw()
        // The time is in nanoseconds from the SurfaceTexture, so the video keeps the camera's
        // timing rather than the order in which frames reached this thread.
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, timestamp)
        EGL14.eglSwapBuffers(eglDisplay, eglSurface)
    }

    /**
     * Moves what the codec has encoded into the muxer. At the end of the stream it waits for the
     * codec's last buffer, but only for a bounded number of empty polls.
     */
    private fun drainEncoder(endOfStream: Boolean) {
        // Without the end flag, this returns at the first empty 10 ms poll. With it, it waits up
        // to 100 empty polls, about 1 s, for the last buffer.
        if (endOfStream) {
            codec.signalEndOfInputStream()
        }
        var emptyPolls = 0
        while (true) {
            val index = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++emptyPolls >= MAX_EMPTY_POLLS) {
                    break
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // This arrives once, before any data. addTrack must come before start.
                trackIndex = muxer.addTrack(codec.outputFormat)
                muxer.start()
                isMuxerStarted = true
            } else if (index >= 0) {
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                    // The codec's set-up data already went to the muxer with the format.
                    bufferInfo.size = 0
                }
                val data = codec.getOutputBuffer(index)
                // Data reaching this point before the muxer has started is dropped.
                if (bufferInfo.size != 0 && isMuxerStarted && data != null) {
                    // Narrows the buffer to this sample's slice.
                    data.position(bufferInfo.offset)
                    data.limit(bufferInfo.offset + bufferInfo.size)
                    muxer.writeSampleData(trackIndex, data, bufferInfo)
                }
                // Released even when nothing was written, or the codec would run out of output
                // buffers.
                codec.releaseOutputBuffer(index, false)
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                    break
                }
            }
        }
    }

    /**
     * An unstarted muxer is only released, because stopping it throws. The input surface goes
     * last, after the EGL surface that drew into it.
     */
    private fun releaseEncoder() {
        codec.stop()
        codec.release()
        if (isMuxerStarted) {
            muxer.stop()
        }
        muxer.release()
        releaseEgl()
        inputSurface?.release()
        inputSurface = null
    }

    private fun releaseEgl() {
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroySurface(eglDisplay, eglSurface)
        EGL14.eglDestroyContext(eglDisplay, eglContext)
        // Programs and buffers belong to the context, so they are made again in the next one.
        cameraProgram = null
        cameraObject = null
    }

    companion object {
        private const val MIME_TYPE = "video/avc"
        private const val FRAME_RATE = 30
        private const val I_FRAME_INTERVAL = 1
        /**
         * 10 ms per poll.
         */
        private const val TIMEOUT_US = 10000L
        /**
         * 100 polls of 10 ms each bound the final wait to about 1 s.
         */
        private const val MAX_EMPTY_POLLS = 100
        private const val EGL_RECORDABLE_ANDROID = 0x3142
    }
}
