/*
 * Stand-in for the com.znitenda ad SDK, an ad service that can't be had here: asking it for an
 * interstitial shows nothing.
 */
package com.znitenda

import android.app.Activity

object A {
    fun f(activity: Activity) {
    }
}
