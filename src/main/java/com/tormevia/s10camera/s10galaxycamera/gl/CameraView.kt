/*
 * Shows the camera picture through a CameraRenderer on an OpenGL ES 2.0 surface that redraws only
 * on request, and closes the renderer and the camera when the surface is destroyed. Filter and
 * recording changes are posted with queueEvent, so the renderer's state is only touched on the GL
 * thread. isRecording flips on the caller's thread right away, before the queued change has run.
 */
package com.tormevia.s10camera.s10galaxycamera.gl

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.hardware.Camera
import android.opengl.GLSurfaceView
import android.util.Log
import android.view.SurfaceHolder
import com.tormevia.s10camera.s10galaxycamera.gl.renderer.CameraRenderer

@SuppressLint("ViewConstructor")
class CameraView(context: Context, var camera: Camera, var cameraId :Int) : GLSurfaceView(context) {
    var cameraRenderer: CameraRenderer
    var isRecording = false

    // inner class interface that define call back of action capture
    interface CameraCaptureCallback {
        fun onCapture(bitmap: Bitmap)
    }

    init {
        //create renderer, setRenderer
        cameraRenderer = CameraRenderer(this)
        //setEGLContextClientVersion
        setEGLContextClientVersion(2)
        // The client version is set just above because GLSurfaceView rejects
        // setEGLContextClientVersion once a renderer has been set.
        setRenderer(cameraRenderer)
        // Frames are drawn only when requestRender is called or the surface is created or resized,
        // not in a continuous loop.
        renderMode = RENDERMODE_WHEN_DIRTY
    }


    override fun surfaceCreated(holder: SurfaceHolder?) {
        super.surfaceCreated(holder)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder?) {
        // The renderer is closed first, then the preview is stopped and the camera released, so
        // the camera field cannot be used again after this.
        cameraRenderer.close()
        camera.stopPreview()
        camera.release()
        super.surfaceDestroyed(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder?, format: Int, w: Int, h: Int) {
        super.surfaceChanged(holder, format, w, h)
    }

    fun changeFilter(filterRes :Int){
        Log.e("CAMERA_VIEW", "Change Filter: $filterRes")
        queueEvent {
            cameraRenderer.resFilter = filterRes
        }
    }

    /**
     * Each call toggles the state; the file name is only used when starting, and an empty name is
     * passed when stopping.
     */
    fun handleRecording(fileName:String) {
        if(isRecording){
            queueEvent{
                cameraRenderer.changeRecordingState(false, "")
            }
            isRecording = false
        }else{
            queueEvent{
                cameraRenderer.changeRecordingState(true, fileName)
            }
            isRecording = true
        }
    }
}
