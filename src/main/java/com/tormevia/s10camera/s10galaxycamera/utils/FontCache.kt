/*
 * Loads typefaces from the assets fonts folder once per name and reuses them on later calls.
 */
package com.tormevia.s10camera.s10galaxycamera.utils

import android.content.Context
import android.graphics.Typeface

object FontCache {
    private val fontCache = HashMap<String, Typeface>()

    fun getTypeface(fontName: String, context: Context): Typeface? {
        var typeface = fontCache[fontName]

        // A failed load returns null and is not cached, so the next call for that name tries the
        // asset again.
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.assets, "fonts/" + fontName)
            } catch (e: Exception) {
                return null
            }

            fontCache[fontName] = typeface
        }

        return typeface
    }
}
