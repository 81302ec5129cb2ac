/*
 * Writes each SDK log line at info level through android.util.Log.i under the caller's tag.
 */
package com.evtalia.nordic_sdk

import android.util.Log

/**
 * The SDK's log, written through android.util.Log.
 */
class XlogUtils {
    companion object {
        fun xLog(tag: String, msg: String) {
            Log.i(tag, msg)
        }
    }
}
