/*
 * Compiles a vertex shader and a fragment shader from source and links them into a new GL program,
 * returning its handle. Calls need a current OpenGL ES context on the calling thread.
 */
package com.tormevia.s10camera.s10galaxycamera.utils.helper

import android.opengl.GLES20

object ShaderHelper {
    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }

    fun createProgram(vertexShaderSource: String, fragmentShaderSource: String): Int {
        val program = GLES20.glCreateProgram()
        val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource)
        val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource)

        GLES20.glAttachShader(program, vertexShader)
        GLES20.glAttachShader(program, fragmentShader)
        // Both shaders stay attached to the returned program.
        GLES20.glLinkProgram(program)

        return program
    }
}
