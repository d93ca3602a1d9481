/*
 * Stand-in for the device's EGL10 (the GPU's offscreen surfaces), which needs the device's native
 * library and so can't be loaded here. It is the EGL that EGLContext.getEGL() creates: one display
 * with one config, contexts whose GL is the stand-in GLImpl and pbuffer surfaces; nothing is
 * drawn, and every other call does nothing and reports success.
 */
package com.google.android.gles_jni

import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay

class EGLImpl : EGL10 by doNothing(EGL10::class.java, EGL10.EGL_SUCCESS) {
    private val display = EGLDisplayImpl(1)

    private val config = object : EGLConfig() {}

    override fun eglGetDisplay(nativeDisplay: Any?) = display

    override fun eglChooseConfig(
        display: EGLDisplay?,
        attribList: IntArray?,
        configs: Array<EGLConfig?>?,
        configSize: Int,
        numConfig: IntArray?
    ): Boolean {
        // The attribute list is ignored and one config always matches, whereas real EGL filters by
        // it.
        if (configs != null && configSize > 0) configs[0] = config
        numConfig?.set(0, 1)
        return true
    }

    override fun eglCreateContext(
        display: EGLDisplay?,
        config: EGLConfig?,
        shareContext: EGLContext?,
        attribList: IntArray?
    ) = EGLContextImpl(1)

    override fun eglCreatePbufferSurface(display: EGLDisplay?, config: EGLConfig?, attribList: IntArray?) =
        EGLSurfaceImpl(1)
}
