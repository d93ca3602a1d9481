/*
 * A text view that sets its typeface in the constructor to FontCache's bold.ttf, so instances
 * inflated from XML or made in code share it.
 */
package com.tormevia.s10camera.s10galaxycamera.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.tormevia.s10camera.s10galaxycamera.utils.FontCache

/**
 * Text in the bold font of assets/fonts.
 */
class TextViewBold @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        AppCompatTextView(context, attrs) {
    init {
        typeface = FontCache.getTypeface("bold.ttf", context)
    }
}
