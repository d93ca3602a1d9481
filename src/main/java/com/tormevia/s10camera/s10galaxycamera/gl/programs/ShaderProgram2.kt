package com.tormevia.s10camera.s10galaxycamera.gl.programs

import android.content.Context

/**
 * Base of the programs that GLObject2 binds against; built the same way as ShaderProgram.
 */
abstract class ShaderProgram2(context: Context, vertexRes: Int, fragmentSource: String) :
        ShaderProgram(context, vertexRes, fragmentSource)
