package com.tormevia.s10camera.s10galaxycamera.gl.objects

import com.tormevia.s10camera.s10galaxycamera.gl.programs.ShaderProgram2

/**
 * Same contract as GLObject, but bound against ShaderProgram2.
 */
abstract class GLObject2 {
    abstract fun bindData(program: ShaderProgram2)
    abstract fun draw()
}
