package io.fenteno.ext

import android.util.Log

object PLYLogger {
    private const val TAG = "Fenteno"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    /**
     * The library's own tracing, below debug
     */
    fun internalLog(message: String) {
        // Verbose level, one below the Log.d used by d.
        Log.v(TAG, message)
    }
}
