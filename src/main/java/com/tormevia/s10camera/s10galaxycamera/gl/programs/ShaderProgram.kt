package com.tormevia.s10camera.s10galaxycamera.gl.programs

import android.content.Context
import android.opengl.GLES20
import com.tormevia.s10camera.s10galaxycamera.utils.helper.ShaderHelper
import com.tormevia.s10camera.s10galaxycamera.utils.reader.RawReader

/**
 * Base of the programs that GLObject binds against: links a raw vertex shader with a fragment
 * source. Every program here reads aPosition, and the uMVPMatrix and uTexture uniforms.
 */
abstract class ShaderProgram(context: Context, vertexRes: Int, fragmentSource: String) {
    /**
     * Built in the constructor, so a subclass must be created on a thread with a current GL
     * context. The program and its handles belong to that context.
     */
    protected val program: Int =
            ShaderHelper.createProgram(RawReader.readTextFileFromRes(context, vertexRes), fragmentSource)

    /**
     * Each lookup returns -1 when the name is absent, and GL ignores uniform calls at location -1.
     */
    val aPositionHandle: Int = GLES20.glGetAttribLocation(program, "aPosition")
    private val uMatrixHandle: Int = GLES20.glGetUniformLocation(program, "uMVPMatrix")
    private val uTextureHandle: Int = GLES20.glGetUniformLocation(program, "uTexture")

    fun useProgram() {
        GLES20.glUseProgram(program)
    }

    /**
     * Binds the texture of the given target to unit 0 for uTexture and passes the matrix.
     */
    protected fun setMatrixAndTexture(matrix: FloatArray, textureTarget: Int, textureId: Int) {
        GLES20.glUniformMatrix4fv(uMatrixHandle, 1, false, matrix, 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(textureTarget, textureId)
        // The sampler takes the unit number 0, not the texture id.
        GLES20.glUniform1i(uTextureHandle, 0)
    }
}
