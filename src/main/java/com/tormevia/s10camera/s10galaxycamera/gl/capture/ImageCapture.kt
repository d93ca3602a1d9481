/*
 * Renders offscreen: the constructor sets up its own EGL display, an ES 2.0 context and a
 * width×height pbuffer, and makes them current on the calling thread. setRendererOnGL replays the
 * surface-created and surface-changed callbacks so a GLSurfaceView.Renderer can draw here.
 * getBitmap draws one frame and reads it back into a new Bitmap, and release frees the EGL
 * objects. Calls must go in that order, from the thread that built the object, since the context
 * is current only there.
 */
package com.tormevia.s10camera.s10galaxycamera.gl.capture

import android.graphics.Bitmap
import android.opengl.EGL14
import android.opengl.GLSurfaceView
import java.nio.IntBuffer
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.egl.EGLSurface
import javax.microedition.khronos.opengles.GL10

class ImageCapture(
        private val width: Int,
        private val height: Int
) {

    /**
     * Stays null until setRendererOnGL is called, and getBitmap returns null while it is.
     */
    var renderer: GLSurfaceView.Renderer? = null

    private var eglConfigs: Array<EGLConfig?>? = null

    private lateinit var eglConfig: EGLConfig

    private lateinit var egl: EGL10

    private lateinit var eglDisplay: EGLDisplay

    private lateinit var eglContext: EGLContext

    private lateinit var gl10: GL10

    private lateinit var eglSurface: EGLSurface

    private var bitmap: Bitmap? = null


    init {
        val version = IntArray(2)
        // These attributes give the pbuffer the same size that is later read back into the bitmap.
        val attribList = intArrayOf(
                EGL10.EGL_WIDTH,
                width,
                EGL10.EGL_HEIGHT,
                height,
                EGL10.EGL_NONE
        )
        this.egl = EGLContext.getEGL() as EGL10
        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY)
        egl.eglInitialize(eglDisplay, version)
        eglConfig = chooseConfig()
        eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, intArrayOf(
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        ))
        eglSurface = egl.eglCreatePbufferSurface(eglDisplay, eglConfig, attribList)
        // The pbuffer is used for both drawing and reading.
        egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)
        gl10 = eglContext.gl as GL10
    }

    fun setRendererOnGL(renderer: GLSurfaceView.Renderer) {
        this.renderer = renderer
        this.renderer?.onSurfaceCreated(gl10, eglConfig)
        this.renderer?.onSurfaceChanged(gl10, width, height)
    }

    fun getBitmap(): Bitmap? {
        // onDrawFrame returns Unit, so the elvis branch is taken only when no renderer is set.
        renderer?.onDrawFrame(gl10) ?: run { return null }
        return convertToBitmap()
    }

    /**
     * Frees the pbuffer and the context built in init and ends this use of the display, once the
     * picture has been read.
     */
    fun release() {
        egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT)
        egl.eglDestroySurface(eglDisplay, eglSurface)
        egl.eglDestroyContext(eglDisplay, eglContext)
        egl.eglTerminate(eglDisplay)
    }

    private fun convertToBitmap(): Bitmap? {
        val intBuffer = IntBuffer.allocate(width * height)
        // For 1080×1920 the buffer holds 2,073,600 ints, or 8,294,400 bytes. This is exactly what
        // GL_RGBA with GL_UNSIGNED_BYTE writes.
        gl10.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer)
        // ARGB_8888 stores each pixel as R, G, B, A bytes, the same order glReadPixels wrote. A
        // new bitmap is made on every call, and the field keeps only the latest one.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap?.copyPixelsFromBuffer(intBuffer)
        return bitmap
    }

    private fun chooseConfig(): EGLConfig {

        // Asks for 8-bit RGBA with no depth or stencil buffer, usable by ES 2.0, to match the
        // context built in init.
        val attribs = intArrayOf(
                EGL10.EGL_DEPTH_SIZE, 0,
                EGL10.EGL_STENCIL_SIZE, 0,
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        )

        val configCounts = IntArray(1)
        // The first call passes no array and only counts the matching configs. The second call
        // fills an array of that size.
        egl.eglChooseConfig(eglDisplay, attribs, null, 0,
                configCounts)

        val configSize = configCounts[0]
        eglConfigs = arrayOfNulls(configSize)

        egl.eglChooseConfig(eglDisplay, attribs, eglConfigs, configSize,
                configCounts)

        // Takes the first match. If no config matches, the array is empty and indexing it throws.
        return eglConfigs!![0]!!
    }
}
