/*
 * Holds a decor view and the exact flag set to restore on it.
 */
package com.tormevia.s10camera.s10galaxycamera.screens

import android.view.View

class SystemUiVisibilityListener(
    private val decorView: View,
    private val flags: Int
) : View.OnSystemUiVisibilityChangeListener {

    // Re-applies the flags once the system leaves fullscreen
    override fun onSystemUiVisibilityChange(visibility: Int) {
        // Only the fullscreen bit is tested; other visibility changes leave the flags alone.
        if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
            decorView.systemUiVisibility = flags
        }
    }

}
