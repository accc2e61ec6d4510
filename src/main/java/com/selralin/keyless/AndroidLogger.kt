/*
 * Sends every message to the matching android.util.Log call under one tag, whatever its level,
 * converting it with toString(); DefaultLogger can wrap it to filter by level.
 */
package com.selralin.keyless

import android.util.Log

/**
 * Writes every level to Android's log.
 */
class AndroidLogger : Logger {
    override val logLevel: LogLevel
        get() = LogLevel.Verbose

    override fun d(message: Any) { Log.d(TAG, message.toString()) }

    override fun e(message: Any) { Log.e(TAG, message.toString()) }

    override fun i(message: Any) { Log.i(TAG, message.toString()) }

    override fun v(message: Any) { Log.v(TAG, message.toString()) }

    override fun w(message: Any) { Log.w(TAG, message.toString()) }

    companion object {
        private const val TAG = "Keyless"
    }
}
