/*
 * Sends debug messages to logcat under two fixed tags. The message and its values are joined with
 * spaces.
 */
package com.zenrilia.makestory.dorvedor.fake_chat

import android.util.Log

/**
 * Writes a message, followed by any values, to android.util.Log under its tag.
 */
class LogWriter(private val tag: String) {
    fun log(message: String, vararg values: Any?) {
        Log.d(tag, message + values.joinToString(" "))
    }
}

object DebugLog {
    val writer = LogWriter("DebugLog")
}

object ServiceLog {
    val writer = LogWriter("ServiceLog")
}
