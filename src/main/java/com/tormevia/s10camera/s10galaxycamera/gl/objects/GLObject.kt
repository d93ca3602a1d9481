/*
 * Defines drawable meshes: bind vertex data to a shader program, then draw.
 */
package com.tormevia.s10camera.s10galaxycamera.gl.objects

import com.tormevia.s10camera.s10galaxycamera.gl.programs.ShaderProgram

abstract class GLObject {
    abstract fun bindData(program: ShaderProgram)
    abstract fun draw()
}
