/*
 * Fixed values: a permission request code, ImageHelper's save folder name, and a float's byte
 * size.
 */
package com.tormevia.s10camera.s10galaxycamera.utils

object Constants {
    object Code {
        const val CODE_REQUEST_PERMISSION = 111
    }

    object Path {
        const val FOLDER_APP = "S10CameraFilter"
    }

    const val BYTES_PER_FLOAT: Byte = 4
}
