/*
 * Stores four camera settings (aspect ratio, flash state, timer, last path) in one private
 * SharedPreferences file. Each property's getter reads with a default, and its setter writes
 * through edit. init must run before any property is touched.
 */
package com.tormevia.s10camera.s10galaxycamera.utils

import android.content.Context
import android.content.SharedPreferences

object AppPreferences {
    private const val MODE = Context.MODE_PRIVATE
    private const val NAME = "S10GalaxyCamera"

    /**
     * Each Pair holds the storage key and the value returned when nothing is saved yet; the ratio
     * default matches CameraHelper.CameraSize.RATIO_3_4.
     */
    private val RATIO_IMAGE = Pair("RATIO_IMAGE", "RATIO_3_4")
    private val FLASH_STATE = Pair("FLASH_STATE", 0)
    private val TIMER_CAPTURE = Pair("TIMER_CAPTURE", 0)
    private val LAST_PATH = Pair("LAST_PATH", "")

    /**
     * Reading any property before init throws UninitializedPropertyAccessException.
     */
    private lateinit var preferences: SharedPreferences

    fun init(context: Context) {
        preferences = context.getSharedPreferences(NAME, MODE)
    }

    /**
     * apply updates memory at once and writes to disk in the background, so a getter called right
     * after a setter already sees the new value.
     */
    private fun edit(thisEdit: SharedPreferences, operation: SharedPreferences.Editor.() -> Unit) {
        val editor = thisEdit.edit()
        editor.operation()
        editor.apply()
    }


    var ratioImage: String
        get() = preferences.getString(RATIO_IMAGE.first, RATIO_IMAGE.second)
        set(value) = edit(preferences) {
            putString(RATIO_IMAGE.first, value)
        }

    var flashState: Int
        get() = preferences.getInt(FLASH_STATE.first, FLASH_STATE.second)
        set(value) = edit(preferences) {
            putInt(FLASH_STATE.first, value)
        }

    var timerCapture: Int
        get() = preferences.getInt(TIMER_CAPTURE.first, TIMER_CAPTURE.second)
        set(value) = edit(preferences) {
            putInt(TIMER_CAPTURE.first, value)
        }

    var lastPath: String
        get() = preferences.getString(LAST_PATH.first, LAST_PATH.second)
        set(value) = edit(preferences) {
            putString(LAST_PATH.first, value)
        }
}
