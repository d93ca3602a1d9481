package com.tormevia.s10camera.s10galaxycamera.gl.data

import android.opengl.GLES20
import com.tormevia.s10camera.s10galaxycamera.utils.Constants
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Vertex data kept in native memory, so GL can read it as attribute arrays.
 */
class VertexArray(vertexData: FloatArray) {
    /**
     * The buffer is direct and in native order, because glVertexAttribPointer reads it from native
     * memory.
     */
    private val floatBuffer: FloatBuffer = ByteBuffer
            .allocateDirect(vertexData.size * Constants.BYTES_PER_FLOAT)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(vertexData)

    /**
     * Points the attribute at the floats starting at dataOffset, stride given in bytes.
     */
    fun setVertexAttributePointer(dataOffset: Int, attributeLocation: Int, componentCount: Int, stride: Int) {
        // dataOffset counts floats, not bytes. The pointer takes the buffer's position at this
        // call.
        floatBuffer.position(dataOffset)
        GLES20.glVertexAttribPointer(attributeLocation, componentCount, GLES20.GL_FLOAT, false, stride, floatBuffer)
        GLES20.glEnableVertexAttribArray(attributeLocation)
        // Reset so the next attribute that starts at 0 is not offset by this one.
        floatBuffer.position(0)
    }
}
