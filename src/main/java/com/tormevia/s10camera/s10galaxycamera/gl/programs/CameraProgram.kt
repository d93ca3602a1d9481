package com.tormevia.s10camera.s10galaxycamera.gl.programs

import android.content.Context
import android.opengl.GLES11Ext
import android.opengl.GLES20
import com.tormevia.s10camera.s10galaxycamera.R
import com.tormevia.s10camera.s10galaxycamera.utils.reader.RawReader

/**
 * Draws the camera's external OES texture through a filter: the fragment joins the OES base, the
 * filter part and the main part that samples the camera.
 */
class CameraProgram(context: Context, vertexRes: Int, filterRes: Int, mainRes: Int) : ShaderProgram(
        context, vertexRes,
        RawReader.readFragment(context, R.raw.camera_fragment_base, filterRes, mainRes)
) {
    /**
     * Returns -1 when the joined shader has no aTexCoord.
     */
    val aTexCoordHandle: Int = GLES20.glGetAttribLocation(program, "aTexCoord")

    /**
     * Camera frames come through a SurfaceTexture, which only an external OES target can sample,
     * not a 2D one.
     */
    fun setUniform(matrix: FloatArray, textureId: Int) {
        setMatrixAndTexture(matrix, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
    }
}
