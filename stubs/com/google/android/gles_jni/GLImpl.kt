/*
 * Stand-in for the device's GLES 1 binding (the renderer), which needs the device's native library
 * and so can't be loaded here. It is the GL that EGLContextImpl creates: every call does nothing,
 * so glReadPixels leaves its buffer blank.
 */
package com.google.android.gles_jni

import java.lang.reflect.Proxy
import javax.microedition.khronos.opengles.GL10

class GLImpl : GL10 by doNothing(GL10::class.java, GL10.GL_NO_ERROR)

/**
 * An [type] whose calls do nothing: a boolean call reports success, an int call answers [ok], any
 * other call returns null.
 */
internal fun <T> doNothing(type: Class<T>, ok: Int): T =
    type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
        when (method.returnType) {
            java.lang.Boolean.TYPE -> true
            // So glGetError never reports an error here.
            Integer.TYPE -> ok
            else -> null
        }
    })
