/*
 * Groups camera option constants inside annotation classes used as namespaces. The values are
 * plain ints and strings, so nothing checks that a stored value belongs to its group.
 */
package com.tormevia.s10camera.s10galaxycamera.utils.helper

object CameraHelper {


    @Retention(AnnotationRetention.RUNTIME)
    annotation class Record {
        companion object {
            const val RECORDING_OFF = 0
            const val RECORDING_ON = 1
            const val RECORDING_RESUMED = 2
        }
    }

    @Retention(AnnotationRetention.RUNTIME)
    annotation class CameraSize {
        companion object {
            const val RATIO_1_1 = "RATIO_1_1"
            const val RATIO_3_4 = "RATIO_3_4"
            const val RATIO_9_16 = "RATIO_9_16"
            const val RATIO_FULL = "RATIO_FULL"
        }
    }

    /**
     * Each timer value equals the number in its name, and TIMER_OFF matches the zero default
     * AppPreferences returns for timerCapture.
     */
    @Retention(AnnotationRetention.RUNTIME)
    annotation class TimerSet {
        companion object {
            const val TIMER_OFF = 0
            const val TIMER_3S = 3
            const val TIMER_5S = 5
            const val TIMER_10S = 10
            const val TIMER_15S = 15
        }
    }

}
