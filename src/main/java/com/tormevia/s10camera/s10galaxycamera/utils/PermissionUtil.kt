package com.tormevia.s10camera.s10galaxycamera.utils

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object PermissionUtil {
    /**
     * Counts the permissions not granted yet, so 0 means all of them are.
     */
    fun checkPermission(activity: Activity, permissions: Array<String>): Int {
        // An empty array counts 0, which reads as all granted.
        return permissions.count {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
    }
}
