/*
 * Holds a full-screen quad for the camera pass, stored as four interleaved vertices (x, y, s, t)
 * in a VertexArray. bindData points a CameraProgram's position and texture-coordinate attributes
 * into that data, and draw then issues a four-vertex triangle strip. So bindData must run first,
 * with the program in use.
 */
package com.tormevia.s10camera.s10galaxycamera.gl.objects

import android.opengl.GLES20
import com.tormevia.s10camera.s10galaxycamera.gl.data.VertexArray
import com.tormevia.s10camera.s10galaxycamera.gl.programs.CameraProgram
import com.tormevia.s10camera.s10galaxycamera.gl.programs.ShaderProgram
import com.tormevia.s10camera.s10galaxycamera.utils.Constants
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class CameraObject : GLObject() {
    /**
     * The vertices are (-1,-1), (1,-1), (-1,1) and (1,1), each paired with texture corners from
     * (0,0) to (1,1). As a strip they form triangles 0-1-2 and 1-2-3, which together cover the
     * whole viewport.
     */
    private val verticesData = floatArrayOf(
            -1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f
    )

    private val vertexArray: VertexArray


    private lateinit var indexArray: FloatBuffer

    init {
        //Use vertexArray from verticesData to get Buffer in Native
        vertexArray = VertexArray(verticesData)

        // 4 bytes per float
        indexArray = ByteBuffer
                .allocateDirect(verticesData.size * Constants.BYTES_PER_FLOAT)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
        indexArray.put(verticesData).position(0)

    }

    override fun draw() {
        //draw two triangles that form square panel
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glFlush()
    }

    override fun bindData(program: ShaderProgram) {
        // Throws ClassCastException for any program that is not a CameraProgram. The texture
        // attribute begins after the two position values of each vertex.
        val cameraProgram = program as CameraProgram
        //pass vertex array to vertex shader program
        vertexArray.setVertexAttributePointer(
                0,
                cameraProgram.aPositionHandle,
                POSITION_COMPONENT_COUNT,
                STRIDE
        )
        //pass texture array to vertex shader program
        vertexArray.setVertexAttributePointer(
                POSITION_COMPONENT_COUNT,
                cameraProgram.aTexCoordHandle,
                TEX_COORD_COMPONENT_COUNT,
                STRIDE
        )

    }

    companion object {
        private const val POSITION_COMPONENT_COUNT = 2
        private const val TEX_COORD_COMPONENT_COUNT = 2
        private const val TOTAL_COMPONENT_COUNT = POSITION_COMPONENT_COUNT + TEX_COORD_COMPONENT_COUNT
        /**
         * With 4 bytes per float this is 16 bytes, so each attribute steps one whole vertex at a
         * time.
         */
        const val STRIDE = (POSITION_COMPONENT_COUNT + TEX_COORD_COMPONENT_COUNT) * Constants.BYTES_PER_FLOAT

    }
}
