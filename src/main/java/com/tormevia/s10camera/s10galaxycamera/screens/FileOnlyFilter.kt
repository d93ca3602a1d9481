/*
 * Directory-listing filter that accepts regular files and rejects directories.
 */
package com.tormevia.s10camera.s10galaxycamera.screens

import java.io.File
import java.io.FileFilter

object FileOnlyFilter : FileFilter {

    override fun accept(pathname: File): Boolean {
        return pathname.isFile
    }

}
