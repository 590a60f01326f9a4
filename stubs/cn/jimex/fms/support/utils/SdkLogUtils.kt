// Stand-in for the scanner SDK's outside logging library (cn.jimex), which no registry serves:
// only the calls that the SDK files make, written to android.util.Log.
package cn.jimex.fms.support.utils

import android.util.Log

object SdkLogUtils {
    private const val TAG = "GS-SDK"

    fun d(message: String, tag: String = TAG) {
        Log.d(tag, message)
    }

    fun e(message: String, tag: String = TAG) {
        Log.e(tag, message)
    }
}
