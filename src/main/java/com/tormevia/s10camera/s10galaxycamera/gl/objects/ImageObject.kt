/*
 * Holds the same full-screen quad as the camera pass, but binds it to an ImageProgram. Each vertex
 * is interleaved as x, y, s, t. bindData must come before draw, and the program must already be in
 * use.
 */
package com.tormevia.s10camera.s10galaxycamera.gl.objects

import android.opengl.GLES20
import com.tormevia.s10camera.s10galaxycamera.gl.data.VertexArray
import com.tormevia.s10camera.s10galaxycamera.gl.programs.ImageProgram
import com.tormevia.s10camera.s10galaxycamera.gl.programs.ShaderProgram
import com.tormevia.s10camera.s10galaxycamera.utils.Constants
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class ImageObject : GLObject() {
    /**
     * The strip order (-1,-1), (1,-1), (-1,1), (1,1) gives two triangles covering clip space, with
     * texture coordinates matching each corner.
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
        // glFlush sends the draw to the GPU without waiting for it to finish.
        GLES20.glFlush()
    }

    override fun bindData(program: ShaderProgram) {
        // Passing any other ShaderProgram throws ClassCastException. Both attributes share one
        // stride, and the texture data starts two values into each vertex.
        val imageProgram = program as ImageProgram
        //pass vertex array to vertex shader program
        vertexArray.setVertexAttributePointer(
                0,
                imageProgram.aPositionHandle,
                POSITION_COMPONENT_COUNT,
                STRIDE
        )
        //pass texture array to vertex shader program
        vertexArray.setVertexAttributePointer(
                POSITION_COMPONENT_COUNT,
                imageProgram.aTexCoordHandle,
                TEXCOORD_COMPONENT_COUNT,
                STRIDE
        )

    }

    companion object {
        /**
         * Unlike in CameraObject, these counts are public.
         */
        const val POSITION_COMPONENT_COUNT = 2
        const val TEXCOORD_COMPONENT_COUNT = 2
        private const val TOTAL_COMPONENT_COUNT = POSITION_COMPONENT_COUNT + TEXCOORD_COMPONENT_COUNT
        /**
         * Four floats per vertex at 4 bytes each gives a 16-byte stride.
         */
        const val STRIDE = (POSITION_COMPONENT_COUNT + TEXCOORD_COMPONENT_COUNT) * Constants.BYTES_PER_FLOAT

    }
}
