package com.tormevia.s10camera.s10galaxycamera

import android.opengl.GLES20
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowGLES20
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Robolectric's GLES20 that also keeps the shader sources it is given, with the threads that gave
 * them, the last matrix passed and the textures deleted, so tests see what was built, drawn
 * and freed.
 */
@Implements(GLES20::class)
class GlSources : ShadowGLES20() {
    companion object {
        /**
         * These lists are thread-safe because the GL and encoder threads append while the test
         * thread reads.
         */
        val sources = CopyOnWriteArrayList<String>()
        val threads = CopyOnWriteArrayList<String>()
        var lastMatrix = FloatArray(16)
        /** The thread of each texture deleted. */
        val deletedTextures = CopyOnWriteArrayList<String>()

        @JvmStatic
        @Implementation
        fun glDeleteTextures(n: Int, textures: IntArray, offset: Int) {
            // Adds one entry per texture, n in all, whatever the ids are.
            repeat(n) { deletedTextures.add(Thread.currentThread().name) }
        }

        @JvmStatic
        @Implementation
        fun glShaderSource(shader: Int, string: String) {
            sources.add(string)
            threads.add(Thread.currentThread().name)
        }

        @JvmStatic
        @Implementation
        fun glUniformMatrix4fv(location: Int, count: Int, transpose: Boolean, value: FloatArray, offset: Int) {
            // Copied, so a caller that reuses its array cannot change what tests read.
            lastMatrix = value.copyOf()
        }
    }
}
