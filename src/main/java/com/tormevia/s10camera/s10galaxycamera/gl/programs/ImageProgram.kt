package com.tormevia.s10camera.s10galaxycamera.gl.programs

import android.content.Context
import android.opengl.GLES20
import com.tormevia.s10camera.s10galaxycamera.R
import com.tormevia.s10camera.s10galaxycamera.utils.reader.RawReader

/**
 * Draws a captured bitmap, uploaded as a 2D texture, through the same filter parts as
 * CameraProgram.
 */
class ImageProgram(context: Context, vertexRes: Int, filterRes: Int) : ShaderProgram(
        context, vertexRes,
        RawReader.readFragment(context, R.raw.image_fragment_base, filterRes, R.raw.image_fragment_main)
) {
    /**
     * Only the filter part varies; the base and main parts are fixed for images.
     */
    val aTexCoordHandle: Int = GLES20.glGetAttribLocation(program, "aTexCoord")

    /**
     * The bitmap is bound as a plain 2D texture, unlike the camera's OES one.
     */
    fun setUniforms(matrix: FloatArray, textureId: Int) {
        setMatrixAndTexture(matrix, GLES20.GL_TEXTURE_2D, textureId)
    }
}
