/*
 * Stand-in for the com.znitenda ad SDK, an ad service that can't be had here: initialising it
 * does nothing.
 */
package com.znitenda

import android.content.Context

object ZAndroidSDK {
    fun init(context: Context) {
    }
}
